/*
 * Holds carrier usage figures: "consumed", "limit", "rx" and "tx" as Double, and "cycleDate" and
 * "expires" as raw strings, filled from JSON by Gson and read back through plain getters and
 * setters. Every field is boxed, so any absent key leaves null, and callers must check before
 * unboxing or a NullPointerException follows.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SummaryCarrierResponse {
    @SerializedName("consumed")
    @Expose
    private Double consumed;

    @SerializedName("cycleDate")
    @Expose
    private String cycleDate;

    /**
     * Kept as the unparsed string; nothing here parses or validates the date.
     */
    @SerializedName("expires")
    @Expose
    private String expires;

    /**
     * A Double here, while SummaryPlanObject holds its "limit" and "consumed" as Long.
     */
    @SerializedName("limit")
    @Expose
    private Double limit;

    /**
     * "rx" and "tx" are stored separately; no sum of them is computed or compared with consumed.
     */
    @SerializedName("rx")
    @Expose
    private Double rx;

    @SerializedName("tx")
    @Expose
    private Double tx;

    public Double getConsumed() {
        return this.consumed;
    }

    public String getCycleDate() {
        return this.cycleDate;
    }

    public String getExpires() {
        return this.expires;
    }

    public Double getLimit() {
        return this.limit;
    }

    public Double getRx() {
        return this.rx;
    }

    public Double getTx() {
        return this.tx;
    }

    public void setConsumed(Double consumed) {
        this.consumed = consumed;
    }

    public void setCycleDate(String cycleDate) {
        this.cycleDate = cycleDate;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public void setLimit(Double limit) {
        this.limit = limit;
    }

    public void setRx(Double rx) {
        this.rx = rx;
    }

    public void setTx(Double tx) {
        this.tx = tx;
    }
}
