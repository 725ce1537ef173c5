package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A promo of "promo/v2/all" and "promo/v2/add". The same class is the wrapper
 * {promos:[...], message} that those calls may answer with instead of an array.
 */
public class PromoResponse implements Serializable {
    @Expose
    @SerializedName("_id")
    private String id;
    @Expose
    @SerializedName("title")
    private String title;
    /**
     * "time" for a time session; anything else is a data session.
     */
    @Expose
    @SerializedName("sessionType")
    private String sessionType;
    /**
     * The session limit, MB for data and minutes for time.
     */
    @Expose
    @SerializedName("value")
    private double value;
    @Expose
    @SerializedName("unitPrice")
    private double unitPrice;
    @Expose
    @SerializedName("promos")
    private PromoResponse[] promos;
    @Expose
    @SerializedName("message")
    private String message;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSessionType() {
        return sessionType;
    }

    public double getValue() {
        return value;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public PromoResponse[] getPromos() {
        return promos;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
