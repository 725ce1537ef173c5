/*
 * Holds redeem data, with "points" as an Integer and "planId" typed as Object. Gson therefore
 * picks the runtime type of planId from the JSON: a String, a Double for numbers, a Map for
 * objects, a List for arrays, or null.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SummaryReedemResponse {
    @SerializedName("planId")
    @Expose
    private Object planId;

    @SerializedName("points")
    @Expose
    private Integer points;

    public Object getPlanId() {
        return this.planId;
    }

    public Integer getPoints() {
        return this.points;
    }

    public void setPlanId(Object planId) {
        this.planId = planId;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }
}
