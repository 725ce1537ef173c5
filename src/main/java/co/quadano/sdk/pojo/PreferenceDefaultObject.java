/*
 * Holds the data_limit and time_limit values from the preferences block of a settings response, as
 * nullable Integers.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PreferenceDefaultObject {
    /**
     * Boxed Integer, so an absent key gives null, and unboxing that null into an int throws
     * NullPointerException.
     */
    @Expose
    @SerializedName("data_limit")
    private Integer dataLimit;
    @Expose
    @SerializedName("time_limit")
    private Integer timeLimit;

    public Integer getDataLimit() {
        return dataLimit;
    }

    public Integer getTimeLimit() {
        return timeLimit;
    }

    public void setDataLimit(Integer dataLimit) {
        this.dataLimit = dataLimit;
    }

    public void setTimeLimit(Integer timeLimit) {
        this.timeLimit = timeLimit;
    }
}
