/*
 * Holds the plan part of a summary: its name, purchase and expiry strings, and usage counts as
 * Long, filled by Gson from the keys named in @SerializedName and exposed through getters and
 * setters. No method checks consumed against limit or parses the date strings.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SummaryPlanObject {
    @SerializedName("boughtOn")
    @Expose
    private String boughtOn;

    /**
     * A Long, so a fractional "consumed" or "limit" makes Gson reject the whole response. An
     * absent key leaves null.
     */
    @SerializedName("consumed")
    @Expose
    private Long consumed;

    @SerializedName("expires")
    @Expose
    private String expires;

    /**
     * Follows the same Long rule as consumed, and a null limit unboxed into a long comparison
     * throws NullPointerException.
     */
    @SerializedName("limit")
    @Expose
    private Long limit;

    @SerializedName("planName")
    @Expose
    private String planName;

    public String getBoughtOn() {
        return this.boughtOn;
    }

    public Long getConsumed() {
        return this.consumed;
    }

    public String getExpires() {
        return this.expires;
    }

    public Long getLimit() {
        return this.limit;
    }

    public String getPlanName() {
        return this.planName;
    }

    public void setBoughtOn(String boughtOn) {
        this.boughtOn = boughtOn;
    }

    public void setConsumed(Long consumed) {
        this.consumed = consumed;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }
}
