/*
 * Tracks a data session in memory: its id, type, MBs purchased, price per MB, data limit, used
 * data count and current offer id. getCost derives the charge from mbsPurchased and costPerMb each
 * time it is called, while getSessionCost returns the separately stored cost field. The byte
 * getters convert MB values at 1,048,576 bytes per MB.
 */
package co.quadano.sdk.pojo;

import co.quadano.sdk.utils.UserInterface;

public class Session {
    private String sessionId = "0";
    private String sessionType;
    private double mbsPurchased = 0.0;
    private double costPerMb = 0.01;
    private double cost = 0.0;
    private double maxDataLimit = 50.0;
    private String offerId = ""; //Current offer id
    private double dataCount;

    /**
     * Ignores the cost field: for 50 MB at 0.01 per MB, the product 0.5 is passed to
     * UserInterface.round with 2.
     */
    public double getCost() {
        return UserInterface.round(mbsPurchased * costPerMb,2);
    }

    public double getCostPerMb() {
        return costPerMb;
    }

    /**
     * Adds a flat 0.49 only when getCost is positive, so 0.5 becomes about 0.99, and a zero or
     * negative cost returns 0.0; getCost is evaluated twice here.
     */
    public double getCostWithService() {

        if (getCost()>0){
            return getCost() + 0.49;
        }
        return 0.0;
    }

    public double getDataCount() {
        return dataCount;
    }

    public double getMaxDataLimit() {
        return maxDataLimit;
    }

    /**
     * With the default 50 MB limit this gives 52,428,800 bytes.
     */
    public double getMaxDataLimitInBytes() {
        return maxDataLimit * 1048576.0;
    }

    public double getMbsPurchased() {
        return mbsPurchased;
    }

    public double getMbsPurchasedInBytes() {
        return mbsPurchased * 1048576.0;
    }

    public String getOfferId() {
        return offerId;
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

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setCostPerMb(double costPerMb) {
        this.costPerMb = costPerMb;
    }

    public void setDataCount(double dataCount) {
        this.dataCount = dataCount;
    }

    public void setMaxDataLimit(double maxDataLimit) {
        this.maxDataLimit = maxDataLimit;
    }

    public void setMbsPurchased(double mbsPurchased) {
        this.mbsPurchased = mbsPurchased;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    /**
     * sessionType is left out of this string.
     */
    @Override
    public String toString() {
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
