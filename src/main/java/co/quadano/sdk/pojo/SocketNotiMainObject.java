/*
 * Outer envelope of a socket message as read by Gson: a type string, and a data object parsed into
 * SocketNotiObject, which has its own separate type key.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SocketNotiMainObject {
    @Expose
    @SerializedName("data")
    private SocketNotiObject data;
    @Expose
    @SerializedName("type")
    private String type;

    public SocketNotiObject getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    public void setData(SocketNotiObject data) {
        this.data = data;
    }

    public void setType(String type) {
        this.type = type;
    }
}
