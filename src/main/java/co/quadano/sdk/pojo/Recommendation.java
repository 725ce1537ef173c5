/*
 * Holds a recommended event with eventName, unitPrice and an _id mapped to Id, the same three keys
 * Offer reads; Offers parses its recommendation array into Offer rather than this type.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Recommendation implements Serializable {
    @Expose
    @SerializedName("eventName")
    private String eventName;
    /**
     * The field Id is capitalised, but getId and setId use the usual names; Gson fills it from the
     * _id key.
     */
    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    @SerializedName("unitPrice")
    private String unitPrice;

    public String getEventName() {
        return eventName;
    }

    public String getId() {
        return Id;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }
}
