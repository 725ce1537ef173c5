/*
 * Holds four Boolean flags read from the shareG block of NotificationResponse: lotsOfDataLeft,
 * plan90Reached, planLimitReached and anyKindOfActivity. Getters and setters pass values straight
 * through without defaults.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShareGResponse {
    /**
     * Each flag is a boxed Boolean that stays null when its key is missing, so
     * Boolean.TRUE.equals(flag) tests it without a NullPointerException.
     */
    @Expose
    @SerializedName("lotsOfDataLeft")
    private Boolean lotsOfDataLeft;
    /**
     * Java field names match the JSON keys exactly here, so the annotations only pin those keys if
     * a field is renamed.
     */
    @Expose
    @SerializedName("plan90Reached")
    private Boolean plan90Reached;
    @Expose
    @SerializedName("planLimitReached")
    private Boolean planLimitReached;
    @Expose
    @SerializedName("anyKindOfActivity")
    private Boolean anyKindOfActivity;

    public Boolean getAnyKindOfActivity() {
        return anyKindOfActivity;
    }

    public Boolean getLotsOfDataLeft() {
        return lotsOfDataLeft;
    }

    public Boolean getPlan90Reached() {
        return plan90Reached;
    }

    public Boolean getPlanLimitReached() {
        return planLimitReached;
    }

    public void setAnyKindOfActivity(Boolean anyKindOfActivity) {
        this.anyKindOfActivity = anyKindOfActivity;
    }

    public void setLotsOfDataLeft(Boolean lotsOfDataLeft) {
        this.lotsOfDataLeft = lotsOfDataLeft;
    }

    public void setPlan90Reached(Boolean plan90Reached) {
        this.plan90Reached = plan90Reached;
    }

    public void setPlanLimitReached(Boolean planLimitReached) {
        this.planLimitReached = planLimitReached;
    }
}
