/*
 * Holds one rating read by Gson: a comment, the ratedOn time string and the rating itself, all as
 * Strings. It is Serializable since every field is a String.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RatingObject implements Serializable {
    @Expose
    @SerializedName("comment")
    private String comment;
    @Expose
    @SerializedName("ratedOn")
    private String ratedOn;
    /**
     * The rating is a String, so any numeric use needs parsing by the caller.
     */
    @Expose
    @SerializedName("rating")
    private String rating;

    public String getComment() {
        return comment;
    }

    public String getRatedOn() {
        return ratedOn;
    }

    public String getRating() {
        return rating;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setRatedOn(String ratedOn) {
        this.ratedOn = ratedOn;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }
}
