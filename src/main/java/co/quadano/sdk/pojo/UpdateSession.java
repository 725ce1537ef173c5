/*
 * Holds the state of a running session as returned in JSON: flags, limits, consumption, cost and
 * identifiers, mapped by Gson through @SerializedName. Most numeric fields are primitive doubles
 * with two setters each, one taking a double and one taking an Integer that unboxes and then
 * widens to double. Gson sets fields directly by reflection, so these setters only matter to code
 * that builds or adjusts an instance itself. Absent boxed fields give null, and absent primitive
 * ones give 0.0.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UpdateSession {
    @SerializedName("activeDataPlan")
    @Expose
    private Boolean activeDataPlan;

    @SerializedName("activeOffer")
    @Expose
    private Boolean activeOffer;

    @SerializedName("carrierLastUsage")
    @Expose
    private double carrierLastUsage;

    @SerializedName("chargePending")
    @Expose
    private Boolean chargePending;

    /**
     * The element type is Object, so Gson builds each charge from its JSON form, giving Maps for
     * objects, Doubles for numbers and Strings for text rather than a typed class. The list starts
     * empty, so an absent "_charges" stays empty, while a JSON null sets it to null.
     */
    @SerializedName("_charges")
    @Expose
    private List<Object> Charges = new ArrayList<>();

    @SerializedName("dataLimit")
    @Expose
    private double dataLimit;

    @SerializedName("_dataPlan")
    @Expose
    private String DataPlan;

    @SerializedName("dataPlanLimit")
    @Expose
    private double dataPlanLimit;

    @SerializedName("_device")
    @Expose
    private String Device;

    @SerializedName("_id")
    @Expose
    private String Id;

    @SerializedName("isStop")
    @Expose
    private Boolean isStop;

    /**
     * A String here, while StopResponse holds serviceCharge as a Double, so a value taken from one
     * type cannot be assigned to the other without conversion.
     */
    private String serviceCharge;

    private String sessionType;

    @SerializedName("startedAt")
    @Expose
    private String startedAt;

    private Double timeLimit;

    @SerializedName("totalDataConsumed")
    @Expose
    private double totalDataConsumed;

    /**
     * A primitive double here, unlike the Double in StopResponse, so a missing "totalSessionCost"
     * reads as 0.0 rather than null.
     */
    @SerializedName("totalSessionCost")
    @Expose
    private double totalSessionCost;

    private String totalSessionTime;

    @SerializedName("unitPrice")
    @Expose
    private double unitPrice;

    /**
     * "__v" is a double here but a long in StopResponse, and getV and setV carry the matching
     * type.
     */
    @SerializedName("__v")
    @Expose
    private double version;

    public Boolean getActiveDataPlan() {
        return this.activeDataPlan;
    }

    public Boolean getActiveOffer() {
        return this.activeOffer;
    }

    public double getCarrierLastUsage() {
        return this.carrierLastUsage;
    }

    public Boolean getChargePending() {
        return this.chargePending;
    }

    public List<Object> getCharges() {
        return this.Charges;
    }

    public double getDataLimit() {
        return this.dataLimit;
    }

    public String getDataPlan() {
        return this.DataPlan;
    }

    public double getDataPlanLimit() {
        return this.dataPlanLimit;
    }

    public String getDevice() {
        return this.Device;
    }

    public String getId() {
        return this.Id;
    }

    public Boolean getIsStop() {
        return this.isStop;
    }

    public String getServiceCharge() {
        return this.serviceCharge;
    }

    public String getSessionType() {
        return this.sessionType;
    }

    public String getStartedAt() {
        return this.startedAt;
    }

    /**
     * Returns the same field as getIsStop.
     */
    public Boolean getStop() {
        return this.isStop;
    }

    public Double getTimeLimit() {
        return this.timeLimit;
    }

    public double getTotalDataConsumed() {
        return this.totalDataConsumed;
    }

    public double getTotalSessionCost() {
        return this.totalSessionCost;
    }

    public String getTotalSessionTime() {
        return this.totalSessionTime;
    }

    public double getUnitPrice() {
        return this.unitPrice;
    }

    public double getV() {
        return this.version;
    }

    public void setActiveDataPlan(Boolean activeDataPlan) {
        this.activeDataPlan = activeDataPlan;
    }

    public void setActiveOffer(Boolean activeOffer) {
        this.activeOffer = activeOffer;
    }

    public void setCarrierLastUsage(double carrierLastUsage) {
        this.carrierLastUsage = carrierLastUsage;
    }

    /**
     * Java picks this Integer overload only when the argument's static type is Integer, because a
     * plain int widens to the double overload first. Unboxing a null Integer throws
     * NullPointerException, while a non-null value widens exactly; for example, Integer 250
     * becomes 250.0. The Integer setters below follow the same pattern.
     */
    public void setCarrierLastUsage(Integer carrierLastUsage) {
        this.carrierLastUsage = carrierLastUsage.intValue();
    }

    public void setChargePending(Boolean chargePending) {
        this.chargePending = chargePending;
    }

    public void setCharges(List<Object> list) {
        this.Charges = list;
    }

    public void setDataLimit(double dataLimit) {
        this.dataLimit = dataLimit;
    }

    /**
     * For example, setDataLimit(Integer.valueOf(5)) comes here and stores 5.0, while
     * setDataLimit(5) goes to the double overload and stores the same 5.0.
     */
    public void setDataLimit(Integer dataLimit) {
        this.dataLimit = dataLimit.intValue();
    }

    public void setDataPlan(String dataPlan) {
        this.DataPlan = dataPlan;
    }

    public void setDataPlanLimit(double dataPlanLimit) {
        this.dataPlanLimit = dataPlanLimit;
    }

    public void setDataPlanLimit(Integer dataPlanLimit) {
        this.dataPlanLimit = dataPlanLimit.intValue();
    }

    public void setDevice(String device) {
        this.Device = device;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public void setIsStop(Boolean isStop) {
        this.isStop = isStop;
    }

    public void setServiceCharge(String serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    public void setStop(Boolean isStop) {
        this.isStop = isStop;
    }

    public void setTimeLimit(Double timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setTotalDataConsumed(double totalDataConsumed) {
        this.totalDataConsumed = totalDataConsumed;
    }

    public void setTotalDataConsumed(Integer totalDataConsumed) {
        this.totalDataConsumed = totalDataConsumed.intValue();
    }

    public void setTotalSessionCost(double totalSessionCost) {
        this.totalSessionCost = totalSessionCost;
    }

    public void setTotalSessionCost(Integer totalSessionCost) {
        this.totalSessionCost = totalSessionCost.intValue();
    }

    public void setTotalSessionTime(String totalSessionTime) {
        this.totalSessionTime = totalSessionTime;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setUnitPrice(Integer unitPrice) {
        this.unitPrice = unitPrice.intValue();
    }

    public void setV(double version) {
        this.version = version;
    }

    /**
     * A null argument throws NullPointerException before the field changes, leaving the old
     * version in place.
     */
    public void setV(Integer version) {
        this.version = version.intValue();
    }
}
