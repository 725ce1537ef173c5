/*
 * Models a device JSON reply parsed by Gson, in which several fields are themselves DeviceResponse
 * objects, so nested objects are read with this same class. Annotated fields map to their
 * @SerializedName keys. Unannotated fields are matched by their field names only when the Gson
 * instance does not exclude fields lacking @Expose. Every Boolean and Integer stays null when its
 * key is absent, while the int fields default to 0.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceResponse {
    private int baseValue;

    /**
     * data, device_status, services, time and values are all of this type, so a chain such as
     * getData().getServices() walks into nested JSON. Each level is null when its key is absent,
     * so check it before descending.
     */
    private DeviceResponse data;

    @SerializedName(value = "deviceStatus")
    @Expose
    private Integer deviceStatus;

    /**
     * This differs from deviceStatus: it is a nested object read from a "device_status" key, while
     * deviceStatus is an Integer read from "deviceStatus".
     */
    private DeviceResponse device_status;

    private int endValue;

    private int increments;

    @SerializedName(value = "isChargeable")
    @Expose
    private Boolean isChargeable;

    @SerializedName(value = "isLinked")
    @Expose
    private Boolean isLinked;

    @SerializedName(value = "isPayable")
    @Expose
    private Boolean isPayable;

    @SerializedName(value = "isRegistered")
    @Expose
    private Boolean isRegistered;

    private String jwt_token;

    @SerializedName(value = "message")
    @Expose
    private String message;

    @SerializedName(value = "1")
    private String one;

    @SerializedName(value = "registeredNumber")
    @Expose
    private String registeredNumber;

    private DeviceResponse services;

    @SerializedName(value = "settings")
    @Expose
    private SettingsResponse settings;

    private DeviceResponse time;

    @SerializedName(value = "token")
    @Expose
    private String token;

    /**
     * baseValue, endValue, increments and total are plain unannotated ints. Nothing in this class
     * relates them, so callers must enforce any ordering between them.
     */
    private int total;

    @SerializedName(value = "2")
    private String two;

    private DeviceResponse values;

    private String vpn_gateway;


    public int getBaseValue() {
        return baseValue;
    }

    /**
     * getChargeable and getIsChargeable both return isChargeable. The same pairing holds for
     * Linked, Payable and Registered, and the matching setters likewise write the shared fields,
     * so either spelling can be used.
     */
    public Boolean getChargeable() {
        return isChargeable;
    }

    public DeviceResponse getData() {
        return data;
    }

    public Integer getDeviceStatus() {
        return deviceStatus;
    }

    public DeviceResponse getDevice_status() {
        return device_status;
    }

    public int getEndValue() {
        return endValue;
    }

    public int getIncrements() {
        return increments;
    }

    public Boolean getIsChargeable() {
        return isChargeable;
    }

    public Boolean getIsLinked() {
        return isLinked;
    }

    public Boolean getIsPayable() {
        return isPayable;
    }

    /**
     * Returns null, not false, when "isRegistered" was missing, so test with Boolean.TRUE.equals
     * rather than unboxing.
     */
    public Boolean getIsRegistered() {
        return isRegistered;
    }

    public String getJwt_token() {
        return jwt_token;
    }

    public Boolean getLinked() {
        return isLinked;
    }

    public String getMessage() {
        return message;
    }

    public String getOne() {
        return one;
    }

    public Boolean getPayable() {
        return isPayable;
    }

    public Boolean getRegistered() {
        return isRegistered;
    }

    public String getRegisteredNumber() {
        return registeredNumber;
    }

    public DeviceResponse getServices() {
        return services;
    }

    public SettingsResponse getSettings() {
        return settings;
    }

    public DeviceResponse getTime() {
        return time;
    }

    public String getToken() {
        return token;
    }

    public int getTotal() {
        return total;
    }

    public String getTwo() {
        return two;
    }

    public DeviceResponse getValues() {
        return values;
    }

    public String getVpn_gateway() {
        return vpn_gateway;
    }

    public void setBaseValue(int baseValue) {
        this.baseValue = baseValue;
    }

    public void setChargeable(Boolean chargeable) {
        isChargeable = chargeable;
    }

    public void setData(DeviceResponse data) {
        this.data = data;
    }

    public void setDeviceStatus(Integer deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setDevice_status(DeviceResponse device_status) {
        this.device_status = device_status;
    }

    public void setEndValue(int endValue) {
        this.endValue = endValue;
    }

    public void setIncrements(int increments) {
        this.increments = increments;
    }

    public void setIsChargeable(Boolean chargeable) {
        isChargeable = chargeable;
    }

    public void setIsLinked(Boolean linked) {
        isLinked = linked;
    }

    public void setIsPayable(Boolean payable) {
        isPayable = payable;
    }

    public void setIsRegistered(Boolean registered) {
        isRegistered = registered;
    }

    public void setJwt_token(String jwt_token) {
        this.jwt_token = jwt_token;
    }

    public void setLinked(Boolean linked) {
        isLinked = linked;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOne(String one) {
        this.one = one;
    }

    public void setPayable(Boolean payable) {
        isPayable = payable;
    }

    public void setRegistered(Boolean registered) {
        isRegistered = registered;
    }

    public void setRegisteredNumber(String registeredNumber) {
        this.registeredNumber = registeredNumber;
    }

    public void setServices(DeviceResponse services) {
        this.services = services;
    }

    public void setSettings(SettingsResponse settings) {
        this.settings = settings;
    }

    public void setTime(DeviceResponse time) {
        this.time = time;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setTwo(String two) {
        this.two = two;
    }

    public void setValues(DeviceResponse values) {
        this.values = values;
    }

    public void setVpn_gateway(String vpn_gateway) {
        this.vpn_gateway = vpn_gateway;
    }
}
