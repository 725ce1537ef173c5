/*
 * Wraps a nested DataPlanMe under "dataPlan" together with two Boolean flags, "paymentMethod" and
 * "pendingCharge", all bound by Gson annotations.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data {

    @Expose
    @SerializedName("dataPlan")
    private DataPlanMe dataPlan;
    /**
     * These boxed Booleans stay null when their keys are missing, so test them with
     * Boolean.TRUE.equals rather than by unboxing.
     */
    @Expose
    @SerializedName("paymentMethod")
    private Boolean paymentMethod;
    @Expose
    @SerializedName("pendingCharge")
    private Boolean pendingCharge;

    public DataPlanMe getDataPlan() {
        return dataPlan;
    }

    public Boolean getPaymentMethod() {
        return paymentMethod;
    }

    public Boolean getPendingCharge() {
        return pendingCharge;
    }

    public void setDataPlan(DataPlanMe dataPlan) {
        this.dataPlan = dataPlan;
    }

    public void setPaymentMethod(Boolean paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPendingCharge(Boolean pendingCharge) {
        this.pendingCharge = pendingCharge;
    }
}
