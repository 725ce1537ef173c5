/*
 * Holds a support ticket record that Gson maps from JSON, with every field @Expose and bound by
 * @SerializedName. All fields except V are plain strings, including creationDate and lastUpdated,
 * so no date parsing or status checking happens here and callers must interpret the text
 * themselves. Unlike the charge classes, it is not Serializable.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreateTicket {

    /**
     * A boxed Integer read from "__v" that stays null when the key is absent; a fractional JSON
     * number here fails to parse.
     */
    @Expose
    @SerializedName("__v")
    private Integer V;
    /**
     * Mapped from "_id"; the JSON key comes only from the annotation, not from the capitalized
     * field name.
     */
    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    @SerializedName("assignee")
    private String assignee;
    @Expose
    @SerializedName("creationDate")
    private String creationDate;
    @Expose
    @SerializedName("creator")
    private String creator;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("lastUpdated")
    private String lastUpdated;
    /**
     * Free text: any status string the JSON holds is stored as is, with no fixed set of values
     * enforced.
     */
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("supportCategory")
    private String supportCategory;
    @Expose
    @SerializedName("title")
    private String title;

    public String getAssignee() {
        return assignee;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getCreator() {
        return creator;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return Id;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getStatus() {
        return status;
    }

    public String getSupportCategory() {
        return supportCategory;
    }

    public String getTitle() {
        return title;
    }

    public Integer getV() {
        return V;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSupportCategory(String supportCategory) {
        this.supportCategory = supportCategory;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setV(Integer version) {
        this.V = version;
    }
}
