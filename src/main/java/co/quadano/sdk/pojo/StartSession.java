/*
 * Holds the reply to a session start as read by Gson: whether a data plan or offer is active, the
 * charges list, dataLimit, unitPrice, the price event, start time, _id and __v. Five more fields,
 * totalSessionTime, timeLimit, sessionType, totalSessionCost and isLaunchOffer, carry no
 * annotations and are filled through their setters or, under default Gson settings, by same-named
 * keys. Getters and setters pass values through unchanged.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class StartSession {
    @Expose
    @SerializedName("activeDataPlan")
    private Boolean activeDataPlan;
    /**
     * Typed List<Object>, so Gson fills it with its generic values, such as maps for JSON objects
     * and Double for numbers. It starts empty, so a missing key leaves an empty list rather than
     * null.
     */
    @Expose
    @SerializedName("_charges")
    private List<Object> Charges = new ArrayList<>();
    /**
     * dataLimit and unitPrice are primitive doubles that read 0.0 when absent, while
     * activeDataPlan and activeOffer are boxed and stay null.
     */
    @Expose
    @SerializedName("dataLimit")
    private double dataLimit;
    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    @SerializedName("_priceEvent")
    private String PriceEvent;
    @Expose
    @SerializedName("activeOffer")
    private Boolean activeOffer;
    @Expose
    @SerializedName("startedAt")
    private String startedAt;
    private String totalSessionTime;
    /**
     * The __v key lands in version, which is read and written through getV and setV.
     */
    @Expose
    @SerializedName("__v")
    private Integer version;
    @Expose
    @SerializedName("unitPrice")
    private double unitPrice;

    /**
     * timeLimit is a boxed Double and stays null until set, unlike totalSessionCost, which starts
     * at 0.0.
     */
    private Double timeLimit;
    private String sessionType;
    private double totalSessionCost;
    private boolean isLaunchOffer;
    public Boolean getActiveDataPlan() {
        return activeDataPlan;
    }

    public Boolean getActiveOffer() {
        return activeOffer;
    }

    public List<Object> getCharges() {
        return Charges;
    }

    public double getDataLimit() {
        return dataLimit;
    }

    public String getId() {
        return Id;
    }

    public String getPriceEvent() {
        return PriceEvent;
    }

    public String getSessionType() {
        return sessionType;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public Double getTimeLimit() {
        return timeLimit;
    }

    public double getTotalSessionCost() {
        return totalSessionCost;
    }

    public String getTotalSessionTime() {
        return totalSessionTime;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public Integer getV() {
        return version;
    }

    public boolean isLaunchOffer() {
        return isLaunchOffer;
    }
    public void setActiveDataPlan(Boolean activeDataPlan) {
        this.activeDataPlan = activeDataPlan;
    }

    public void setActiveOffer(Boolean activeOffer) {
        this.activeOffer = activeOffer;
    }


    public void setCharges(List<Object> charges) {
        this.Charges = charges;
    }


    public void setDataLimit(double dataLimit) {
        this.dataLimit = dataLimit;
    }


    public void setId(String id) {
        this.Id = id;
    }

    /**
     * The field is named isLaunchOffer, so its getter is isLaunchOffer(), and a key matched by
     * field name would also be isLaunchOffer.
     */
    public void setLaunchOffer(boolean launchOffer) {
        isLaunchOffer = launchOffer;
    }

    public void setPriceEvent(String priceEvent) {
        this.PriceEvent = priceEvent;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    public void setTimeLimit(Double timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setTotalSessionCost(double totalSessionCost) {
        this.totalSessionCost = totalSessionCost;
    }

    public void setTotalSessionTime(String totalSessionTime) {
        this.totalSessionTime = totalSessionTime;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }


    public void setV(Integer version) {
        this.version = version;
    }

}
