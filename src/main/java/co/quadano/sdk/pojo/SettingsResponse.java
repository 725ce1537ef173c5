/*
 * Holds the top-level account settings read by Gson: the carrier name, the stop_data flag,
 * data_limit and billing_cycle_day. SettingsResponseObject reads the same four keys and adds
 * notification and preferences blocks.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SettingsResponse {
    @Expose
    @SerializedName("carrier")
    private String carrier;
    @Expose
    @SerializedName("stop_data")
    private Boolean stopData;
    /**
     * A primitive long, so an absent key reads as 0, and a fractional JSON number such as 1.5
     * makes parsing fail.
     */
    @Expose
    @SerializedName("data_limit")
    private long dataLimit;
    @Expose
    @SerializedName("billing_cycle_day")
    private Integer billingCycleDay;

    public Integer getBillingCycleDay() {
        return billingCycleDay;
    }

    public String getCarrier() {
        return carrier;
    }

    public long getDataLimit() {
        return dataLimit;
    }

    public Boolean getStopData() {
        return stopData;
    }

    public void setBillingCycleDay(Integer billingCycleDay) {
        this.billingCycleDay = billingCycleDay;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setDataLimit(long dataLimit) {
        this.dataLimit = dataLimit;
    }

    public void setStopData(Boolean stopData) {
        this.stopData = stopData;
    }
}
