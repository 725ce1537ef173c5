/*
 * Holds one data plan as Gson reads it from JSON, with each annotated field mapped to the key in
 * its @SerializedName and plain getters and setters around the fields. The String fields start as
 * "", so a key missing from the JSON leaves an empty string rather than null. The Boolean and
 * Integer wrappers stay null in that case, and the doubles stay 0.0. The class implements
 * Serializable so a whole plan can go through Java serialization.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DataPlan implements Serializable {
    /**
     * Gson matches this field on the key "_id", not on the capitalised field name, so renaming the
     * field does not change parsing.
     */
    @SerializedName(value = "_id")
    @Expose
    private String Id = "";

    @SerializedName(value = "carrierID")
    @Expose
    private String carrierID = "";

    @SerializedName(value = "cost")
    @Expose
    private double cost;

    @SerializedName(value = "created_at")
    @Expose
    private String createdAt = "";

    @SerializedName(value = "dataPlanName")
    @Expose
    private String dataPlanName = "";

    @SerializedName(value = "dataValue")
    @Expose
    private double dataValue;

    @SerializedName(value = "description")
    @Expose
    private String description = "";

    @SerializedName(value = "isActive")
    @Expose
    private Boolean isActive;

    /**
     * version is bound to "__v" and is reached only through getV and setV.
     */
    @SerializedName(value = "__v")
    @Expose
    private Integer version;

    @SerializedName(value = "validityInDays")
    @Expose
    private Integer validityInDays;

    /**
     * Unlike isActive, this primitive has no annotations and is separate state. setActive and
     * isActive touch only this field, while setIsActive and getIsActive touch only the JSON-backed
     * Boolean, and neither pair updates the other. It defaults to false.
     */
    private boolean active;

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

    /**
     * Returns null when the JSON had no "isActive" key, so check for null before unboxing.
     */
    public Boolean getIsActive() {
        return isActive;
    }

    public Integer getV() {
        return version;
    }

    public Integer getValidityInDays() {
        return validityInDays;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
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

    public void setIsActive(Boolean active) {
        isActive = active;
    }

    public void setV(Integer version) {
        this.version = version;
    }

    public void setValidityInDays(Integer validityInDays) {
        this.validityInDays = validityInDays;
    }

}
