/*
 * Holds the state of one VPN session as a mutable bean: identifiers, purchase amounts, per-unit
 * prices, a limit, the live usage count and offer flags. Setters store values as given, with no
 * checks. Two figures are derived rather than stored: getCost multiplies gbsPurchased by costPerMb
 * and passes the product to UserInterface.round with 2, and getCostWithService builds on getCost.
 * The cost field written by setCost is separate from these and is read only through getSessionCost
 * and toString.
 */
package co.quadano.sdk.vpn;

import co.quadano.sdk.utils.UserInterface;

public class SessionVpnDataBased {

    /**
     * "0" is the starting id, and TimeBasedFragment edits session settings only while the id still
     * equals "0", so it marks a session that has not started.
     */
    private String sessionId = "0";
    private String totalSessionTime;
    private double costPerMin;            // Cost per minute for a time based session
    private double mbsPurchased = 0.0;    // Data purchase in Megabytes
    private double gbsPurchased = 0.0;
    private double costPerMb = 0.01;         // Cost per MB
    private double cost = 0.0;
    /**
     * The time-based screen also writes a minute count here, via setMaxDataLimit(progress), so the
     * unit depends on the session type.
     */
    private double maxDataLimit = 200;    // 200 as a default max data limit
    private double dataCount;             // Live data usage count
    private String sessionType;
    private String sessionTypeOffer;
    private String serviceCharge;
    private boolean launchOfferAvailable;


    /**
     * offerId starts as an empty string while promoId starts as null, so callers that read them
     * need to handle both.
     */
    private String offerId = "";

    private String promoId;

    public double getCost() {
        // Uses gbsPurchased rather than mbsPurchased; for example, 2 × 0.01 gives 0.02 before
        // rounding.
        return UserInterface.round((double) gbsPurchased * costPerMb, 2);
    }

    public double getCostPerMb() {
        return costPerMb;
    }

    public double getCostPerMin() {
        return costPerMin;
    }

    public double getCostWithService() {
        // The 0.49 is added only when getCost is positive; for example, 1.20 becomes 1.69, while 0
        // or a negative cost returns 0.0.
        if (getCost() > 0)
            return getCost() + 0.49;
        else
            return 0.0;
    }

    public double getDataCount() {

        return dataCount;
    }

    public double getGbsPurchased() {
        return gbsPurchased;
    }

    public double getGbsPurchasedInBytes() {
        // Scales by 1024 × 1024 = 1,048,576, the same factor the MB and limit getters use; for
        // example, 2 becomes 2,097,152.
        return gbsPurchased * (1024.0 * 1024.0);
    }

    public double getMaxDataLimit() {
        return maxDataLimit;
    }

    public double getMaxDataLimitInBytes() {
        return maxDataLimit * (1024.0 * 1024.0);
    }

    public double getMbsPurchased() {
        return mbsPurchased;
    }

    public double getMbsPurchasedInBytes() {
        return mbsPurchased * (1024.0 * 1024.0);
    }

    public String getOfferId() {
        return offerId;
    }

    public String getPromoId() {
        return promoId;
    }

    public String getServiceCharge() {
        return serviceCharge;
    }

    public double getSessionCost() {
        return cost;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionType() {
        return sessionType;
    }

    public String getSessionTypeOffer() {
        return sessionTypeOffer;
    }

    public String getTotalSessionTime() {
        return totalSessionTime;
    }

    public boolean isLaunchOfferAvailable() {
        return launchOfferAvailable;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setCostPerMb(double costPerMb) {
        this.costPerMb = costPerMb;
    }

    public void setCostPerMin(double costPerMin) {
        this.costPerMin = costPerMin;
    }

    public void setDataCount(double dataCount) {
        this.dataCount = dataCount;
    }

    public void setGbsPurchased(double gbsPurchased) {
        this.gbsPurchased = gbsPurchased;
    }

    public void setLaunchOfferAvailable(boolean launchOfferAvailable) {
        this.launchOfferAvailable = launchOfferAvailable;
    }

    public void setMaxDataLimit(double maxDataLimit) {
        this.maxDataLimit = maxDataLimit;
    }

    public void setMbsPurchased(double mbsPurchased) {
        this.mbsPurchased = mbsPurchased;
    }

    /**
     * offerId starts as "" and promoId as null; callers may set either to null.
     */
    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void setPromoId(String promoId) {
        this.promoId = promoId;
    }

    public void setServiceCharge(String serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public void setSessionTypeOffer(String sessionTypeOffer) {
        this.sessionTypeOffer = sessionTypeOffer;
    }

    public void setTotalSessionTime(String totalSessionTime) {
        this.totalSessionTime = totalSessionTime;
    }

    @Override
    public String toString() {
        // Prints only a subset of the fields, leaving out the type, offer flags, per-minute price
        // and promo id.
        return "Session{" +
                "sessionId='" + sessionId + '\'' +
                ", mbsPurchased=" + mbsPurchased +
                ", costPerMb=" + costPerMb +
                ", cost=" + cost +
                ", maxDataLimit=" + maxDataLimit +
                ", dataCount=" + dataCount +
                ", offerId='" + offerId + '\'' +
                '}';
    }
}
