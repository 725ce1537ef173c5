/*
 * Holds an error body read by Gson from the keys "errors", "message" and "status", all as Strings.
 * Inside this package the name Error refers to this class rather than java.lang.Error, so code
 * here that needs the JDK type must qualify it.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Error {

    @SerializedName(value = "errors")
    @Expose
    private String errors;

    @SerializedName(value = "message")
    @Expose
    private String message;

    @SerializedName(value = "status")
    @Expose
    private String status;


    public String getErrors() {
        return errors;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
