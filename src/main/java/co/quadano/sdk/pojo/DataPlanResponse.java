/*
 * Wraps the two plan lists Gson reads from one response: the "recommendation" array as
 * DataPlanRecommendation items and "dataPlans" as DataPlan items.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataPlanResponse implements Serializable {

    /**
     * Both lists start empty, so a missing key yields an empty list instead of null. The getters
     * hand back the live list, and the setters store the given reference, which may be null.
     */
    @SerializedName(value = "recommendation")
    @Expose
    private List<DataPlanRecommendation> recommendation = new ArrayList<DataPlanRecommendation>();

    @SerializedName(value = "dataPlans")
    @Expose
    private List<DataPlan> dataPlans = new ArrayList<DataPlan>();

    public List<DataPlan> getDataPlans() {
        return dataPlans;
    }

    public List<DataPlanRecommendation> getRecommendation() {
        return recommendation;
    }

    public void setDataPlans(List<DataPlan> dataPlans) {
        this.dataPlans = dataPlans;
    }

    public void setRecommendation(List<DataPlanRecommendation> recommendation) {
        this.recommendation = recommendation;
    }
}
