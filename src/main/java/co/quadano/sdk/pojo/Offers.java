/*
 * Wraps the offers and recommendation arrays of a response, each parsed into Offer objects, plus a
 * validity string with no annotation.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Offers implements Serializable {
    private String validity;
    /**
     * Starts as an empty list, so an absent key leaves a non-null empty list; the getter hands
     * back the live list and setOffers swaps the reference without copying.
     */
    @Expose
    @SerializedName("offers")
    private List<Offer> offers = new ArrayList<>();
    @Expose
    @SerializedName("recommendation")
    private List<Offer> recommendation = new ArrayList<>();

    public List<Offer> getOffers() {
        return offers;
    }

    public List<Offer> getRecommendation() {
        return recommendation;
    }


    public String getValidity() {
        return validity;
    }

    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    public void setRecommendation(List<Offer> recommendation) {
        this.recommendation = recommendation;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }
}
