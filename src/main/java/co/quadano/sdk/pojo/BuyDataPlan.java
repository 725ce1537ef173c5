/*
 * Has the same two fields and JSON keys as BoughtDataPlansResponse, so the same JSON parses into
 * either, but this class does not implement Serializable and cannot go through Java serialization.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BuyDataPlan {

    @Expose
    @SerializedName("bought")
    private Bought bought;
    @Expose
    @SerializedName("planDetail")
    private PlanDetail planDetail;

    public Bought getBought() {
        return bought;
    }

    public PlanDetail getPlanDetail() {
        return planDetail;
    }

    public void setBought(Bought bought) {
        this.bought = bought;
    }

    public void setPlanDetail(PlanDetail planDetail) {
        this.planDetail = planDetail;
    }
}
