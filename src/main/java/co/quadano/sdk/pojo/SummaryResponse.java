/*
 * Collects the parts of an account summary: one nested object each for carrier usage, plan,
 * profit, redeem, referral and shareG, plus the phone number and "doj" strings. Gson fills the
 * annotated fields from JSON and builds each nested object from its matching key. A missing key
 * leaves that part null, so callers must check each getter before drilling in; for example,
 * getPlan().getLimit() throws NullPointerException when "plan" was absent.
 */
package co.quadano.sdk.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SummaryResponse {
    @SerializedName("carrier")
    @Expose
    private SummaryCarrierResponse carrier;

    /**
     * credits, description and message carry no annotations. credits is a primitive double and
     * stays 0.0 until something sets it, while the two strings stay null.
     */
    private double credits;

    private String description;

    /**
     * Kept as the raw JSON string; nothing here parses it.
     */
    @SerializedName("doj")
    @Expose
    private String doj;

    private String message;

    @SerializedName("phoneNumber")
    @Expose
    private String phoneNumber;

    @SerializedName("plan")
    @Expose
    private SummaryPlanObject plan;

    @SerializedName("profit")
    @Expose
    private SummaryProfit profit;

    @SerializedName("redeem")
    @Expose
    private SummaryReedemResponse redeem;

    @SerializedName("referral")
    @Expose
    private SummaryReferralResponse referral;

    @SerializedName("shareG")
    @Expose
    private SummaryShareGResponse shareG;

    public SummaryCarrierResponse getCarrier() {
        return this.carrier;
    }

    public double getCredits() {
        return this.credits;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDoj() {
        return this.doj;
    }

    public String getMessage() {
        return this.message;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public SummaryPlanObject getPlan() {
        return this.plan;
    }

    public SummaryProfit getProfit() {
        return this.profit;
    }

    public SummaryReedemResponse getRedeem() {
        return this.redeem;
    }

    public SummaryReferralResponse getReferral() {
        return this.referral;
    }

    public SummaryShareGResponse getShareG() {
        return this.shareG;
    }

    /**
     * Each setter stores the given object as is and accepts null, so the object stays shared with
     * whoever passed it.
     */
    public void setCarrier(SummaryCarrierResponse summaryCarrierResponse) {
        this.carrier = summaryCarrierResponse;
    }

    public void setCredits(double credits) {
        this.credits = credits;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDoj(String doj) {
        this.doj = doj;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPlan(SummaryPlanObject summaryPlanObject) {
        this.plan = summaryPlanObject;
    }

    public void setProfit(SummaryProfit summaryProfit) {
        this.profit = summaryProfit;
    }

    public void setRedeem(SummaryReedemResponse summaryReedemResponse) {
        this.redeem = summaryReedemResponse;
    }

    public void setReferral(SummaryReferralResponse summaryReferralResponse) {
        this.referral = summaryReferralResponse;
    }

    public void setShareG(SummaryShareGResponse summaryShareGResponse) {
        this.shareG = summaryShareGResponse;
    }
}
