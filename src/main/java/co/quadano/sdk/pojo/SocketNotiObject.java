/*
 * Holds the payload of a socket message: an ackID, channel, numeric code, dataSessionID, device,
 * message text and its own type. It is reached through SocketNotiMainObject.getData, and each
 * getter returns the field as parsed, with null for any missing key.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SocketNotiObject {
    @Expose
    @SerializedName("ackID")
    private String ackID;
    @Expose
    @SerializedName("channel")
    private String channel;
    /**
     * The code is a boxed Integer, so it is null when absent and a fractional number fails to
     * parse; compare it with equals, or unbox it only after a null check.
     */
    @Expose
    @SerializedName("code")
    private Integer code;
    @Expose
    @SerializedName("dataSessionID")
    private String dataSessionID;
    @Expose
    @SerializedName("device")
    private String device;
    @Expose
    @SerializedName("message")
    private String message;
    /**
     * This type is a separate field from the envelope's type in SocketNotiMainObject, and the two
     * are read independently.
     */
    @Expose
    @SerializedName("type")
    private String type;

    public String getAckID() {
        return ackID;
    }

    public String getChannel() {
        return channel;
    }

    public Integer getCode() {
        return code;
    }

    public String getDataSessionID() {
        return dataSessionID;
    }

    public String getDevice() {
        return device;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public void setAckID(String ackID) {
        this.ackID = ackID;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setDataSessionID(String dataSessionID) {
        this.dataSessionID = dataSessionID;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setType(String type) {
        this.type = type;
    }
}
