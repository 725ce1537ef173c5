/*
 * Describes one data plan as read by Gson: carrier ID, name, description, cost, data amount,
 * validity in days, an active flag, a creation time string, the _id and the __v value. Getters and
 * setters pass values straight through. It is Serializable and holds only String, double, Boolean
 * and Integer fields, so a whole plan can be written to a Java object stream.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlanDetail implements Serializable {
    @Expose
    @SerializedName("carrierID")
    private String carrierID;
    /**
     * cost and dataValue are primitive doubles, so a missing key reads as 0.0 and can't be told
     * apart from a real zero.
     */
    @Expose
    @SerializedName("cost")
    private double cost;
    /**
     * Kept as the raw string from created_at; nothing here parses it into a date.
     */
    @Expose
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    @SerializedName("dataPlanName")
    private String dataPlanName;
    @Expose
    @SerializedName("dataValue")
    private double dataValue;
    @Expose
    @SerializedName("description")
    private String description;
    /**
     * The _id key lands in Id, which is read with getId.
     */
    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    @SerializedName("isActive")
    private Boolean isActive;
    /**
     * The __v key lands in version, which is read and written through getV and setV rather than a
     * getVersion pair.
     */
    @Expose
    @SerializedName("__v")
    private Integer version;
    @Expose
    @SerializedName("validityInDays")
    private Integer validityInDays;

    public String getCarrierID() {
        return carrierID;
    }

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
        this.Id = id;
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
