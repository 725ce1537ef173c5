/*
 * Holds one history record as read by Gson. Annotated fields take their JSON keys, several of
 * which start with an underscore, and the nested CardDetail, RatingObject and Charge values are
 * parsed into objects of those types. Six more fields carry no annotations; Gson fills them by
 * field name only if it does not require @Expose, and otherwise callers set them. Wrapper fields
 * stay null when their key is absent, and Charges is the only field that starts as an empty list.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class HistoryResponse {
    @SerializedName(value = "activeDataPlan")
    @Expose
    private Boolean activeDataPlan;

    @SerializedName(value = "activeOffer")
    @Expose
    private Boolean activeOffer;

    @SerializedName(value = "cardDetail")
    @Expose
    private CardDetail cardDetail;

    /**
     * Amounts and quantities arrive as Double wrappers, so each may be null and must be checked
     * before any arithmetic.
     */
    @SerializedName(value = "carrierLastUsage")
    @Expose
    private Double carrierLastUsage;

    @SerializedName(value = "chargeDateTime")
    @Expose
    private String chargeDateTime;

    @SerializedName(value = "chargePending")
    @Expose
    private Boolean chargePending;

    @SerializedName(value = "chargedFor")
    @Expose
    private Double chargedFor;

    /**
     * Starts as an empty ArrayList, so a record whose JSON lacks "_charges" still gives getCharges
     * a list to iterate. setCharges replaces it with the given reference, null included.
     */
    @SerializedName(value = "_charges")
    @Expose
    private List<Charge> Charges = new ArrayList<Charge>();

    @SerializedName(value = "dataLimit")
    @Expose
    private Double dataLimit;

    /**
     * Device, Id and Charges are capitalised while their JSON keys are "_device", "_id" and
     * "_charges". Renaming these fields does not affect parsing, because Gson uses the annotation
     * value.
     */
    @SerializedName(value = "_device")
    @Expose
    private String Device;

    @SerializedName(value = "_id")
    @Expose
    private String Id;

    private boolean isLaunchOffer;

    @SerializedName(value = "isStop")
    @Expose
    private Boolean isStop;

    @SerializedName(value = "note")
    @Expose
    private String note;

    @SerializedName(value = "rating")
    @Expose
    private RatingObject rating;

    /**
     * remainingCredits, sessionType and totalSessionTime are Strings, and status and timeLimit are
     * ints, none of them annotated. The ints default to 0, which their getters cannot distinguish
     * from a real 0.
     */
    private String remainingCredits;

    private String sessionType;

    @SerializedName(value = "startedAt")
    @Expose
    private String startedAt;

    private int status;

    @SerializedName(value = "stoppedAt")
    @Expose
    private String stoppedAt;

    private int timeLimit;

    @SerializedName(value = "totalDataConsumed")
    @Expose
    private Double totalDataConsumed;

    @SerializedName(value = "totalSessionCost")
    @Expose
    private Double totalSessionCost;

    private String totalSessionTime;

    @SerializedName(value = "unitPrice")
    @Expose
    private Double unitPrice;

    /**
     * "__v" is read and written only through getV and setV.
     */
    @SerializedName(value = "__v")
    @Expose
    private Integer version;


    public Boolean getActiveDataPlan() {
        return activeDataPlan;
    }

    public Boolean getActiveOffer() {
        return activeOffer;
    }

    public CardDetail getCardDetail() {
        return cardDetail;
    }

    public Double getCarrierLastUsage() {
        return carrierLastUsage;
    }

    public String getChargeDateTime() {
        return chargeDateTime;
    }

    public Boolean getChargePending() {
        return chargePending;
    }

    public Double getChargedFor() {
        return chargedFor;
    }

    public List<Charge> getCharges() {
        return Charges;
    }

    public Double getDataLimit() {
        return dataLimit;
    }

    public String getDevice() {
        return Device;
    }

    public String getId() {
        return Id;
    }

    /**
     * getIsStop and getStop both return isStop, and setIsStop and setStop both write it, so either
     * name may be used.
     */
    public Boolean getIsStop() {
        return isStop;
    }

    public String getNote() {
        return note;
    }

    public RatingObject getRating() {
        return rating;
    }

    public String getRemainingCredits() {
        return remainingCredits;
    }

    public String getSessionType() {
        return sessionType;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public int getStatus() {
        return status;
    }

    public Boolean getStop() {
        return isStop;
    }

    public String getStoppedAt() {
        return stoppedAt;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public Double getTotalDataConsumed() {
        return totalDataConsumed;
    }

    public Double getTotalSessionCost() {
        return totalSessionCost;
    }

    public String getTotalSessionTime() {
        return totalSessionTime;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    public Integer getV() {
        return version;
    }

    /**
     * Returns the unannotated primitive, which is never null, unlike the Boolean getters above.
     */
    public boolean isLaunchOffer() {
        return isLaunchOffer;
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

    public void setCarrierLastUsage(Double carrierLastUsage) {
        this.carrierLastUsage = carrierLastUsage;
    }

    public void setChargeDateTime(String chargeDateTime) {
        this.chargeDateTime = chargeDateTime;
    }

    public void setChargePending(Boolean chargePending) {
        this.chargePending = chargePending;
    }

    public void setChargedFor(Double chargedFor) {
        this.chargedFor = chargedFor;
    }

    public void setCharges(List<Charge> charges) {
        Charges = charges;
    }

    public void setDataLimit(Double dataLimit) {
        this.dataLimit = dataLimit;
    }

    public void setDevice(String device) {
        Device = device;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setIsStop(Boolean stop) {
        isStop = stop;
    }

    public void setLaunchOffer(boolean launchOffer) {
        isLaunchOffer = launchOffer;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setRating(RatingObject rating) {
        this.rating = rating;
    }

    public void setRemainingCredits(String remainingCredits) {
        this.remainingCredits = remainingCredits;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStop(Boolean stop) {
        isStop = stop;
    }

    public void setStoppedAt(String stoppedAt) {
        this.stoppedAt = stoppedAt;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setTotalDataConsumed(Double totalDataConsumed) {
        this.totalDataConsumed = totalDataConsumed;
    }

    public void setTotalSessionCost(Double totalSessionCost) {
        this.totalSessionCost = totalSessionCost;
    }

    public void setTotalSessionTime(String totalSessionTime) {
        this.totalSessionTime = totalSessionTime;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setV(Integer version) {
        this.version = version;
    }
}
