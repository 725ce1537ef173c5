/*
 * Holds three profit-summary numbers read by Gson: "consumed" as Integer, and "profit" and "spent"
 * as Double, all boxed, so absent keys give null.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SummaryProfit {
    /**
     * The Integer range caps "consumed" at 2147483647, and a larger or fractional JSON number
     * makes Gson fail the parse.
     */
    @SerializedName("consumed")
    @Expose
    private Integer consumed;

    @SerializedName("profit")
    @Expose
    private Double profit;

    @SerializedName("spent")
    @Expose
    private Double spent;

    public Integer getConsumed() {
        return this.consumed;
    }

    public Double getProfit() {
        return this.profit;
    }

    public Double getSpent() {
        return this.spent;
    }

    public void setConsumed(Integer consumed) {
        this.consumed = consumed;
    }

    public void setProfit(Double profit) {
        this.profit = profit;
    }

    public void setSpent(Double spent) {
        this.spent = spent;
    }
}
