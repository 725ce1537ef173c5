/*
 * Holds one plan entry as Gson reads it, with six annotated fields mapped to their JSON keys and
 * plain accessors. No field has an initializer, so every key absent from the JSON leaves its field
 * null, including the Integer counts. Unlike DataPlan, it does not implement Serializable.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataPlanMe {

    @SerializedName(value = "boughtOn")
    @Expose
    private String boughtOn;

    /**
     * consumed and limit are Integer wrappers, so comparisons need null checks. Using == between
     * two Integers compares references outside the small cached range, so use equals or unbox the
     * values first.
     */
    @SerializedName(value = "consumed")
    @Expose
    private Integer consumed;

    @SerializedName(value = "expires")
    @Expose
    private String expires;

    @SerializedName(value = "_id")
    @Expose
    private String Id;

    @SerializedName(value = "limit")
    @Expose
    private Integer limit;

    @SerializedName(value = "planName")
    @Expose
    private String planName;

    public String getBoughtOn() {
        return boughtOn;
    }

    public Integer getConsumed() {
        return consumed;
    }

    public String getExpires() {
        return expires;
    }

    public String getId() {
        return Id;
    }

    public Integer getLimit() {
        return limit;
    }

    public String getPlanName() {
        return planName;
    }

    public void setBoughtOn(String boughtOn) {
        this.boughtOn = boughtOn;
    }

    public void setConsumed(Integer consumed) {
        this.consumed = consumed;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

}
