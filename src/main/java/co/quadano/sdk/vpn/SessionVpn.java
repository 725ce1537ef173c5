/*
 * Holds one VPN session's id, data amounts in megabytes, per-megabyte price and usage count.
 * getCost works out the price from the purchased megabytes, while the cost set through setCost is
 * kept apart and read back only by getSessionCost. The byte getters scale megabytes by 2^20.
 */
package co.quadano.sdk.vpn;

import co.quadano.sdk.utils.UserInterface;

public class SessionVpn {

    /**
     * Default id before a real one is set; callers test for "0".
     */
    private String sessionId            = "0";
    private double mbsPurchased         = 0;
    /**
     * Default price per megabyte.
     */
    private double costPerMb            = 0.01;
    private double cost                 = 0;
    private double maxDataLimit         = 0;
    private double dataCount;
    private String offerId              ="";

    public double getCost() {

        // Purchased megabytes times price, rounded half-up to two places, e.g. 250 MB at 0.01
        // gives 2.5; round returns 0 if it fails.
        return UserInterface.round(mbsPurchased*costPerMb,2);
    }

    public double getCostPerMb() {
        return costPerMb;
    }

    public double getCostWithService() {

        // Adds a fixed 0.49 only when the cost is positive, e.g. 2.5 gives 2.99; a zero cost stays
        // 0.
        return getCost() > 0 ? getCost()+0.49:0;
    }

    public double getDataCount() {
        return dataCount;
    }

    public double getMaxDataLimit() {
        return maxDataLimit;
    }

    public double getMaxDataLimitInBytes() {
        // Megabytes to bytes, e.g. 2 gives 2097152.
        return maxDataLimit*1048576.0f;
    }


    public double getMbsPurchased() {
        return mbsPurchased;
    }

    public double getMbsPurchasedInBytes() {
        return mbsPurchased*1048576.0f;
    }

    public String getOfferId() {
        return offerId;
    }

    /**
     * Returns the value from setCost, which getCost does not use.
     */
    public double getSessionCost() {return cost;}

    public String getSessionId() {
        return sessionId;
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

    /**
     * Function to convert the entity model to useful string for logging and debugging
     * @return Friendly string describing the model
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
