package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * consumed is a Long and count an Integer, so absent keys give null and fractional values fail parsing.
 */
public class SummaryShareGResponse {
    @SerializedName("consumed")
    @Expose
    private Long consumed;

    @SerializedName("count")
    @Expose
    private Integer count;

    /**
     * Maps the "_id" key. The field is named Id, while the setter parameter is id.
     */
    @SerializedName("_id")
    @Expose
    private String Id;

    public Long getConsumed() {
        return this.consumed;
    }

    public Integer getCount() {
        return this.count;
    }

    public String getId() {
        return this.Id;
    }

    public void setConsumed(Long consumed) {
        this.consumed = consumed;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setId(String id) {
        this.Id = id;
    }
}
