/*
 * Describes one offer as read by Gson: eventName, unitPrice and the _id key mapped to the Id
 * field, all as Strings. It is Serializable and every field is a String, so it can be passed whole
 * through Java serialization.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Offer implements Serializable {
    @Expose
    @SerializedName("eventName")
    private String eventName;
    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    @SerializedName("unitPrice")
    private String unitPrice;
    private String sessionType;
    private String validity;
    public String getEventName() {
        return eventName;
    }

    public String getId() {
        return Id;
    }

    public String getSessionType() {
        return sessionType;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public String getValidity() {
        return validity;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }
}
