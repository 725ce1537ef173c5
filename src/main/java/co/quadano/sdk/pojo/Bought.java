/*
 * Holds a record of a bought plan that Gson maps from JSON. It nests a full ActiveCharge under the
 * key "_charge", while the plan and device are kept only as strings. Every field is @Expose and
 * @SerializedName, and the class only stores values. Java serialization of an instance also writes
 * the nested ActiveCharge, which is Serializable.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Bought implements Serializable {

    /**
     * Integer, unlike the Double amounts in ActiveCharge, so Gson rejects a fractional JSON value
     * such as 9.99 with a JsonSyntaxException instead of truncating it; consumed and dataLimit
     * behave the same way.
     */
    @Expose
    @SerializedName("amountPaid")
    private Integer amountPaid;
    @Expose
    @SerializedName("boughtOn")
    private String boughtOn;
    /**
     * A nested object rather than a string: Gson builds a whole ActiveCharge from the "_charge"
     * JSON object and leaves null if the key is absent or null, while a JSON string under that key
     * fails to parse.
     */
    @Expose
    @SerializedName("_charge")
    private ActiveCharge Charge;
    @Expose
    @SerializedName("consumed")
    private Integer consumed;
    @Expose
    @SerializedName("dataLimit")
    private Integer dataLimit;
    /**
     * Plain strings, so only the value the JSON holds for "_dataPlan" and "_device" is kept, not a
     * nested object.
     */
    @Expose
    @SerializedName("_dataPlan")
    private String DataPlan;
    @Expose
    @SerializedName("_device")
    private String Device;
    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    @SerializedName("isValid")
    private Boolean isValid;
    @Expose
    @SerializedName("paymentStatus")
    private Boolean paymentStatus;
    @Expose
    @SerializedName("__v")
    private Integer V;
    @Expose
    @SerializedName("validTill")
    private String validTill;

    public Integer getAmountPaid() {
        return amountPaid;
    }

    public String getBoughtOn() {
        return boughtOn;
    }

    public ActiveCharge getCharge() {
        return Charge;
    }

    public Integer getConsumed() {
        return consumed;
    }

    public Integer getDataLimit() {
        return dataLimit;
    }

    public String getDataPlan() {
        return DataPlan;
    }

    public String getDevice() {
        return Device;
    }

    public String getId() {
        return Id;
    }

    public Boolean getIsValid() {
        return isValid;
    }

    public Boolean getPaymentStatus() {
        return paymentStatus;
    }

    public Integer getV() {
        return V;
    }

    public String getValidTill() {
        return validTill;
    }

    public void setAmountPaid(Integer amountPaid) {
        this.amountPaid = amountPaid;
    }

    public void setBoughtOn(String boughtOn) {
        this.boughtOn = boughtOn;
    }

    public void setCharge(ActiveCharge charge) {
        this.Charge = charge;
    }

    public void setConsumed(Integer consumed) {
        this.consumed = consumed;
    }

    public void setDataLimit(Integer dataLimit) {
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

    public void setIsValid(Boolean isValid) {
        this.isValid = isValid;
    }

    public void setPaymentStatus(Boolean paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public void setV(Integer version) {
        this.V = version;
    }

    public void setValidTill(String validTill) {
        this.validTill = validTill;
    }
}
