/*
 * Pairs a Bought record with its PlanDetail under the JSON keys "bought" and "planDetail". It is
 * Serializable, so a non-null planDetail must hold a serializable object at runtime for Java
 * serialization to succeed.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BoughtDataPlansResponse implements Serializable {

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
