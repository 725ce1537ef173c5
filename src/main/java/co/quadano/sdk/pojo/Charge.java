/*
 * Holds one charge record that Gson maps from JSON. It carries the same keys as ActiveCharge, plus
 * a nested CardDetail under "cardDetail" and a "transactionTypeID" string, declared in a different
 * order. Field order has no effect on Gson's key mapping, which comes only from each
 * @SerializedName. The class stores values and does no checking, and Java serialization of an
 * instance also needs any non-null cardDetail to be serializable.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Charge implements Serializable {

    /**
     * Bound to "__v"; setV stores its argument here unchanged.
     */
    @Expose
    @SerializedName("__v")
    private Integer V;
    /**
     * Mapped from "_id"; the capitalized Java name has no bearing on the JSON key.
     */
    @Expose
    @SerializedName("_id")
    private String Id;
    @Expose
    @SerializedName("adminID")
    private String adminID;
    /**
     * Boxed like every numeric and flag field here, so a missing key gives null, and unboxing it,
     * as in double a = getAmount(), throws NullPointerException.
     */
    @Expose
    @SerializedName("amount")
    private Double amount;
    @Expose
    @SerializedName("captured")
    private Boolean captured;
    /**
     * Gson fills this from a nested JSON object; a JSON string or number under "cardDetail" fails
     * to parse instead of being stored.
     */
    @Expose
    @SerializedName("cardDetail")
    private CardDetail cardDetail;
    /**
     * Kept as the raw text from JSON; chargeAt and updatedAt are never parsed into dates here.
     */
    @Expose
    @SerializedName("chargeAt")
    private String chargeAt;
    @Expose
    @SerializedName("currency")
    private String currency;
    @Expose
    @SerializedName("customerID")
    private String customerID;
    @Expose
    @SerializedName("description")
    private String description;
    /**
     * Typed Object, so the Java type follows the JSON value: a string becomes String, a number
     * Double, an object a Map, and null stays null. receiptEmail and receiptNumber work the same
     * way, and all three need an instanceof check before casting.
     */
    @Expose
    @SerializedName("dispute")
    private Object dispute;
    /**
     * A String, not a Boolean like captured and refunded, so a JSON true arrives as the text
     * "true" and must be compared as a string.
     */
    @Expose
    @SerializedName("isPaid")
    private String isPaid;
    @Expose
    @SerializedName("object")
    private String object;
    @Expose
    @SerializedName("receipt_email")
    private Object receiptEmail;
    @Expose
    @SerializedName("receipt_number")
    private Object receiptNumber;
    @Expose
    @SerializedName("refund_url")
    private String refundUrl;
    @Expose
    @SerializedName("refunded")
    private Boolean refunded;
    @Expose
    @SerializedName("serviceCharge")
    private Double serviceCharge;
    @Expose
    @SerializedName("sourceID")
    private String sourceID;
    @Expose
    @SerializedName("status")
    private String status;
    /**
     * Not computed from amount and serviceCharge; it is whatever the JSON sent.
     */
    @Expose
    @SerializedName("total_amount")
    private Double totalAmount;
    /**
     * Present in Charge but not in ActiveCharge, so code reading a charge as an ActiveCharge has
     * no access to it.
     */
    @Expose
    @SerializedName("transactionTypeID")
    private String transactionTypeID;
    @Expose
    @SerializedName("updatedAt")
    private String updatedAt;

    public String getAdminID() {
        return adminID;
    }

    public Double getAmount() {
        return amount;
    }

    public Boolean getCaptured() {
        return captured;
    }

    public CardDetail getCardDetail() {
        return cardDetail;
    }

    public String getChargeAt() {
        return chargeAt;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCustomerID() {
        return customerID;
    }

    public String getDescription() {
        return description;
    }

    public Object getDispute() {
        return dispute;
    }

    public String getId() {
        return Id;
    }

    public String getIsPaid() {
        return isPaid;
    }

    public String getObject() {
        return object;
    }

    public Object getReceiptEmail() {
        return receiptEmail;
    }

    public Object getReceiptNumber() {
        return receiptNumber;
    }

    public String getRefundUrl() {
        return refundUrl;
    }

    public Boolean getRefunded() {
        return refunded;
    }

    public Double getServiceCharge() {
        return serviceCharge;
    }

    public String getSourceID() {
        return sourceID;
    }

    public String getStatus() {
        return status;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public String getTransactionTypeID() {
        return transactionTypeID;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public Integer getV() {
        return V;
    }

    public void setAdminID(String adminID) {
        this.adminID = adminID;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setCaptured(Boolean captured) {
        this.captured = captured;
    }

    public void setCardDetail(CardDetail cardDetail) {
        this.cardDetail = cardDetail;
    }

    public void setChargeAt(String chargeAt) {
        this.chargeAt = chargeAt;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDispute(Object dispute) {
        this.dispute = dispute;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public void setIsPaid(String isPaid) {
        this.isPaid = isPaid;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public void setReceiptEmail(Object receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    public void setReceiptNumber(Object receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setRefundUrl(String refundUrl) {
        this.refundUrl = refundUrl;
    }

    public void setRefunded(Boolean refunded) {
        this.refunded = refunded;
    }

    public void setServiceCharge(Double serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    public void setSourceID(String sourceID) {
        this.sourceID = sourceID;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotalAmount(Double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTransactionTypeID(String transactionTypeID) {
        this.transactionTypeID = transactionTypeID;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setV(Integer version) {
        this.V = version;
    }
}
