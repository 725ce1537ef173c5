/*
 * Holds the fields of a session stop result, read from JSON whose keys Gson maps onto fields
 * through @SerializedName, including underscore keys such as "_charges", "_id" and "__v". Callers
 * read the values through the getters and may overwrite them with the setters. No method computes
 * or checks anything, and nothing ties one field's value to another's. Boxed fields such as
 * Boolean and Double come back null when a key is absent, while primitive fields such as
 * chargedFor, dataLimit and unitPrice fall back to 0 or false.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Because it implements Serializable, Java serialization of an instance also needs every non-null
 * nested object it holds, such as the card detail, charges and rating, to be serializable;
 * otherwise writing fails with NotSerializableException.
 */
public class StopResponse implements Serializable {
    @SerializedName("activeDataPlan")
    @Expose
    private Boolean activeDataPlan;

    @SerializedName("activeOffer")
    @Expose
    private Boolean activeOffer;

    @SerializedName("cardDetail")
    @Expose
    private CardDetail cardDetail;

    @SerializedName("chargeDateTime")
    @Expose
    private String chargeDateTime;

    @SerializedName("chargePending")
    @Expose
    private Boolean chargePending;

    /**
     * A primitive double, so a missing or null "chargedFor" leaves 0.0, which callers cannot tell
     * from a real zero charge.
     */
    @SerializedName("chargedFor")
    @Expose
    private double chargedFor;

    /**
     * Starts as an empty list, so an absent "_charges" key still yields an empty list. A JSON null
     * or setCharges(null) replaces it with null, so callers iterating getCharges must still check
     * for null.
     */
    @SerializedName("_charges")
    @Expose
    private List<Charge> Charges = new ArrayList<>();

    @SerializedName("dataLimit")
    @Expose
    private double dataLimit;

    @SerializedName("_dataPlan")
    @Expose
    private String DataPlan;

    @SerializedName("_device")
    @Expose
    private String Device;

    @SerializedName("_id")
    @Expose
    private String Id;

    @SerializedName("isStop")
    @Expose
    private Boolean isStop;

    private boolean isLaunchOffer;

    @SerializedName("rating")
    @Expose
    private RatingObject rating;

    private String remainingCredits;

    /**
     * A Double, unlike chargedFor and unitPrice, so a missing "serviceCharge" gives null, and
     * unboxing it in arithmetic throws NullPointerException.
     */
    @SerializedName("serviceCharge")
    @Expose
    private Double serviceCharge;

    private String sessionType;

    @SerializedName("startedAt")
    @Expose
    private String startedAt;

    @SerializedName("stoppedAt")
    @Expose
    private String stoppedAt;

    private Double timeLimit;

    @SerializedName("totalDataConsumed")
    @Expose
    private double totalDataConsumed;

    @SerializedName("totalSessionCost")
    @Expose
    private Double totalSessionCost;

    private String totalSessionTime;

    @SerializedName("unitPrice")
    @Expose
    private double unitPrice;

    /**
     * The "__v" key lands here as a long, read and written through getV and setV; a fractional
     * JSON value makes Gson fail the whole parse.
     */
    @SerializedName("__v")
    @Expose
    private long version;

    public Boolean getActiveDataPlan() {
        return this.activeDataPlan;
    }

    public Boolean getActiveOffer() {
        return this.activeOffer;
    }

    public CardDetail getCardDetail() {
        return this.cardDetail;
    }

    public String getChargeDateTime() {
        return this.chargeDateTime;
    }

    public Boolean getChargePending() {
        return this.chargePending;
    }

    public double getChargedFor() {
        return this.chargedFor;
    }

    public List<Charge> getCharges() {
        return this.Charges;
    }

    public double getDataLimit() {
        return this.dataLimit;
    }

    public String getDataPlan() {
        return this.DataPlan;
    }

    public String getDevice() {
        return this.Device;
    }

    public String getId() {
        return this.Id;
    }

    /**
     * Reads the same field as getStop, so either getter reflects writes made through setIsStop or
     * setStop.
     */
    public Boolean getIsStop() {
        return this.isStop;
    }

    public RatingObject getRating() {
        return this.rating;
    }

    public String getRemainingCredits() {
        return this.remainingCredits;
    }

    public Double getServiceCharge() {
        return this.serviceCharge;
    }

    public String getSessionType() {
        return this.sessionType;
    }

    public String getStartedAt() {
        return this.startedAt;
    }

    public Boolean getStop() {
        return this.isStop;
    }

    public String getStoppedAt() {
        return this.stoppedAt;
    }

    public Double getTimeLimit() {
        return this.timeLimit;
    }

    public double getTotalDataConsumed() {
        return this.totalDataConsumed;
    }

    public Double getTotalSessionCost() {
        return this.totalSessionCost;
    }

    public String getTotalSessionTime() {
        return this.totalSessionTime;
    }

    public double getUnitPrice() {
        return this.unitPrice;
    }

    public long getV() {
        return this.version;
    }

    /**
     * Returns false unless the field was set to true, because a primitive boolean starts as false.
     */
    public boolean isLaunchOffer() {
        return this.isLaunchOffer;
    }

    public void setActiveDataPlan(Boolean activeDataPlan) {
        this.activeDataPlan = activeDataPlan;
    }

    public void setActiveOffer(Boolean activeOffer) {
        this.activeOffer = activeOffer;
    }

    public void setCardDetail(CardDetail cardDetail) {
        this.cardDetail = cardDetail;
    }

    public void setChargeDateTime(String chargeDateTime) {
        this.chargeDateTime = chargeDateTime;
    }

    public void setChargePending(Boolean chargePending) {
        this.chargePending = chargePending;
    }

    public void setChargedFor(double chargedFor) {
        this.chargedFor = chargedFor;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through getCharges; null
     * is accepted.
     */
    public void setCharges(List<Charge> list) {
        this.Charges = list;
    }

    public void setDataLimit(double dataLimit) {
        this.dataLimit = dataLimit;
    }

    public void setDataPlan(String dataPlan) {
        this.DataPlan = dataPlan;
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

    public void setLaunchOffer(boolean isLaunchOffer) {
        this.isLaunchOffer = isLaunchOffer;
    }

    public void setRating(RatingObject ratingObject) {
        this.rating = ratingObject;
    }

    public void setRemainingCredits(String remainingCredits) {
        this.remainingCredits = remainingCredits;
    }

    public void setServiceCharge(Double serviceCharge) {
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

    public void setStoppedAt(String stoppedAt) {
        this.stoppedAt = stoppedAt;
    }

    public void setTimeLimit(Double timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setTotalDataConsumed(double totalDataConsumed) {
        this.totalDataConsumed = totalDataConsumed;
    }

    public void setTotalSessionCost(Double totalSessionCost) {
        this.totalSessionCost = totalSessionCost;
    }

    public void setTotalSessionTime(String totalSessionTime) {
        this.totalSessionTime = totalSessionTime;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setV(long version) {
        this.version = version;
    }
}
