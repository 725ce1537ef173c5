/*
 * Models a full settings response for Gson: the carrier, stop_data, data_limit and
 * billing_cycle_day keys, plus a nested notification block parsed into NotificationResponse and a
 * preferences block parsed into PreferenceDefaultObject. The accessors only get and set fields.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SettingsResponseObject {
    /**
     * Both nested objects are null when their keys are absent, so callers should check before
     * reading through getNotification or getPreferences.
     */
    @Expose
    @SerializedName("notification")
    private NotificationResponse notification;
    @Expose
    @SerializedName("preferences")
    private PreferenceDefaultObject preferences;
    @Expose
    @SerializedName("carrier")
    private String carrier;
    @Expose
    @SerializedName("stop_data")
    private Boolean stopData;
    /**
     * As in SettingsResponse, this primitive long reads 0 when missing and fails on a value like
     * 1.5, while the boxed billingCycleDay stays null instead.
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

    public NotificationResponse getNotification() {
        return notification;
    }

    public PreferenceDefaultObject getPreferences() {
        return preferences;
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

    public void setNotification(NotificationResponse notification) {
        this.notification = notification;
    }

    public void setPreferences(PreferenceDefaultObject preferences) {
        this.preferences = preferences;
    }

    public void setStopData(Boolean stopData) {
        this.stopData = stopData;
    }
}
