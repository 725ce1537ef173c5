/*
 * Holds a title, a description and a boolean status with plain getters and setters and no Gson
 * annotations.
 */
package co.quadano.sdk.pojo;

public class PermissionObject {
    /**
     * Fields are package-private, so code in this package can also set them directly; Status
     * defaults to false.
     */
    String Title;
    String Description;
    boolean Status;
    public String getDescription() {
        return Description;
    }

    public String getTitle() {
        return Title;
    }

    public boolean isStatus() {
        return Status;
    }

    public void setDescription(String description) {
        this.Description = description;
    }

    public void setStatus(boolean status) {
        this.Status = status;
    }

    public void setTitle(String title) {
        this.Title = title;
    }
}
