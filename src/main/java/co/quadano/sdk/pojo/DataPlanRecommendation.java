/*
 * Mirrors DataPlan's JSON keys for a recommended plan, read and written by Gson through annotated
 * fields. Here every field is a wrapper or a String with no initializer, so a missing key gives
 * null rather than "" or 0.0. There is no separate unannotated active flag.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DataPlanRecommendation implements Serializable {

    @SerializedName(value = "_id")
    @Expose
    private String Id;

    @SerializedName(value = "carrierID")
    @Expose
    private String carrierID;

    /**
     * cost and dataValue are Double wrappers, but their accessors use primitive double. getCost
     * and getDataValue unbox the value, so they require it to be non-null. setCost and
     * setDataValue box the argument back.
     */
    @SerializedName(value = "cost")
    @Expose
    private Double cost;

    @SerializedName(value = "created_at")
    @Expose
    private String createdAt;

    @SerializedName(value = "dataPlanName")
    @Expose
    private String dataPlanName;

    @SerializedName(value = "dataValue")
    @Expose
    private Double dataValue;

    @SerializedName(value = "description")
    @Expose
    private String description;

    @SerializedName(value = "isActive")
    @Expose
    private Boolean isActive;

    /**
     * "__v" is exposed only through getV and setV.
     */
    @SerializedName(value = "__v")
    @Expose
    private Integer version;

    @SerializedName(value = "validityInDays")
    @Expose
    private Integer validityInDays;

    public String getCarrierID() {
        return carrierID;
    }

    /**
     * When cost is null, for example because the JSON lacked "cost", unboxing here throws
     * NullPointerException. Callers must know the value was supplied or set before they call this.
     */
    public double getCost() {
        return cost;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDataPlanName() {
        return dataPlanName;
    }

    public double getDataValue() {
        return dataValue;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return Id;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public Integer getV() {
        return version;
    }

    public Integer getValidityInDays() {
        return validityInDays;
    }

    public void setCarrierID(String carrierID) {
        this.carrierID = carrierID;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setDataPlanName(String dataPlanName) {
        this.dataPlanName = dataPlanName;
    }

    public void setDataValue(double dataValue) {
        this.dataValue = dataValue;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public void setV(Integer version) {
        this.version = version;
    }

    public void setValidityInDays(Integer validityInDays) {
        this.validityInDays = validityInDays;
    }
}
