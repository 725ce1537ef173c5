/*
 * Carries one saved payment card as read by Gson: brand, country, funding type, last four digits,
 * the cardStripeID string and a default flag. All values are kept as given; the getters and
 * setters do no formatting or checks.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentMethodResponse {
    /**
     * A String field keeps the digits exactly as sent in a JSON string, leading zeros included.
     */
    @Expose
    @SerializedName("cardLast4")
    private String cardLast4;
    @Expose
    @SerializedName("cardCountry")
    private String cardCountry;
    @Expose
    @SerializedName("cardFunding")
    private String cardFunding;
    /**
     * The JSON key is default, a Java keyword, so the field is named _default and reached through
     * getDefault and setDefault; it is null when the key is absent.
     */
    @Expose
    @SerializedName("default")
    private Boolean _default;
    @Expose
    @SerializedName("cardStripeID")
    private String cardStripeID;
    @Expose
    @SerializedName("cardBrand")
    private String cardBrand;

    public String getCardBrand() {
        return cardBrand;
    }

    public String getCardCountry() {
        return cardCountry;
    }

    public String getCardFunding() {
        return cardFunding;
    }

    public String getCardLast4() {
        return cardLast4;
    }

    public String getCardStripeID() {
        return cardStripeID;
    }

    public Boolean getDefault() {
        return _default;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public void setCardCountry(String cardCountry) {
        this.cardCountry = cardCountry;
    }

    public void setCardFunding(String cardFunding) {
        this.cardFunding = cardFunding;
    }

    public void setCardLast4(String cardLast4) {
        this.cardLast4 = cardLast4;
    }

    public void setCardStripeID(String cardStripeID) {
        this.cardStripeID = cardStripeID;
    }

    public void setDefault(Boolean _default) {
        this._default = _default;
    }
}
