/*
 * Holds notification settings read from JSON by Gson: a carrier block, a shareG block of four more
 * flags, and five Boolean switches. Each field's JSON key comes from its @SerializedName, and the
 * getters and setters only read and write the fields, with no checks.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationResponse {
    /**
     * Nested object: Gson builds a CarrierResponse from the carrier key and leaves this field null
     * if the key is missing.
     */
    @Expose
    @SerializedName("carrier")
    private CarrierResponse carrier;
    /**
     * The flags are boxed Boolean, so a missing key leaves null rather than false; callers that
     * unbox them must check for null first.
     */
    @Expose
    @SerializedName("forNewOffers")
    private Boolean forNewOffers;
    @Expose
    @SerializedName("shareG")
    private ShareGResponse shareG;
    @Expose
    @SerializedName("sound")
    private Boolean sound;
    @Expose
    @SerializedName("whenCardCharged")
    private Boolean whenCardCharged;
    /**
     * The key must match the sender's spelling exactly, whenRefrralJoins, or the value is never
     * filled; renaming the field does not change the key, but editing the annotation string does.
     */
    @Expose
    @SerializedName("whenRefrralJoins")
    private Boolean whenRefrralJoins;
    @Expose
    @SerializedName("whenSessionEnds")
    private Boolean whenSessionEnds;

    public CarrierResponse getCarrier() {
        return carrier;
    }

    public Boolean getForNewOffers() {
        return forNewOffers;
    }

    public ShareGResponse getShareG() {
        return shareG;
    }

    public Boolean getSound() {
        return sound;
    }

    public Boolean getWhenCardCharged() {
        return whenCardCharged;
    }

    public Boolean getWhenRefrralJoins() {
        return whenRefrralJoins;
    }

    public Boolean getWhenSessionEnds() {
        return whenSessionEnds;
    }

    public void setCarrier(CarrierResponse carrier) {
        this.carrier = carrier;
    }

    public void setForNewOffers(Boolean forNewOffers) {
        this.forNewOffers = forNewOffers;
    }

    public void setShareG(ShareGResponse shareG) {
        this.shareG = shareG;
    }

    public void setSound(Boolean sound) {
        this.sound = sound;
    }

    public void setWhenCardCharged(Boolean whenCardCharged) {
        this.whenCardCharged = whenCardCharged;
    }

    public void setWhenRefrralJoins(Boolean whenRefrralJoins) {
        this.whenRefrralJoins = whenRefrralJoins;
    }

    public void setWhenSessionEnds(Boolean whenSessionEnds) {
        this.whenSessionEnds = whenSessionEnds;
    }
}
