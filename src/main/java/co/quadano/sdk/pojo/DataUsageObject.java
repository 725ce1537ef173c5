/*
 * Holds twelve byte counters as doubles, arranged as start and end readings of received,
 * transmitted and total bytes, with each repeated under a carrier prefix. The class has no Gson
 * annotations and does no arithmetic. The getters and setters only copy values in and out, so
 * callers must compute any usage figure from a start and end pair.
 */
package co.quadano.sdk.pojo;

public class DataUsageObject {
    /**
     * Package-private, so code in co.quadano.sdk.pojo can write these without the setters.
     */
    double carrierRxBytesEnd;
    /**
     * Every counter defaults to 0.0, so a reading that was never set cannot be told apart from a
     * real zero. A caller subtracting an unset Start from an End of 5000.0 gets the whole 5000.0.
     */
    double carrierRxBytesStart;
    double carrierTotalBytesEnd;
    double carrierTotalBytesStart;
    double carrierTxBytesEnd;
    double carrierTxBytesStart;
    /**
     * The unprefixed counters are separate fields from the carrier ones, so setting rxBytesEnd
     * leaves carrierRxBytesEnd unchanged. Nothing here keeps a total equal to its rx plus tx.
     */
    double rxBytesEnd;
    double rxBytesStart;
    double totalBytesEnd;
    double totalBytesStart;
    double txBytesEnd;
    double txBytesStart;

    /**
     * Getters return the stored double unchanged. Because the counters are doubles, counts above
     * 2^53 lose exact integer precision.
     */
    public double getCarrierRxBytesEnd() {
        return carrierRxBytesEnd;
    }

    public double getCarrierRxBytesStart() {
        return carrierRxBytesStart;
    }

    public double getCarrierTotalBytesEnd() {
        return carrierTotalBytesEnd;
    }

    public double getCarrierTotalBytesStart() {
        return carrierTotalBytesStart;
    }

    public double getCarrierTxBytesEnd() {
        return carrierTxBytesEnd;
    }

    public double getCarrierTxBytesStart() {
        return carrierTxBytesStart;
    }

    public double getRxBytesEnd() {
        return rxBytesEnd;
    }

    public double getRxBytesStart() {
        return rxBytesStart;
    }

    public double getTotalBytesEnd() {
        return totalBytesEnd;
    }

    public double getTotalBytesStart() {
        return totalBytesStart;
    }

    public double getTxBytesEnd() {
        return txBytesEnd;
    }

    public double getTxBytesStart() {
        return txBytesStart;
    }

    public void setCarrierRxBytesEnd(double carrierRxBytesEnd) {
        this.carrierRxBytesEnd = carrierRxBytesEnd;
    }

    public void setCarrierRxBytesStart(double carrierRxBytesStart) {
        this.carrierRxBytesStart = carrierRxBytesStart;
    }

    public void setCarrierTotalBytesEnd(double carrierTotalBytesEnd) {
        this.carrierTotalBytesEnd = carrierTotalBytesEnd;
    }

    public void setCarrierTotalBytesStart(double carrierTotalBytesStart) {
        this.carrierTotalBytesStart = carrierTotalBytesStart;
    }

    public void setCarrierTxBytesEnd(double carrierTxBytesEnd) {
        this.carrierTxBytesEnd = carrierTxBytesEnd;
    }

    public void setCarrierTxBytesStart(double carrierTxBytesStart) {
        this.carrierTxBytesStart = carrierTxBytesStart;
    }

    public void setRxBytesEnd(double rxBytesEnd) {
        this.rxBytesEnd = rxBytesEnd;
    }

    public void setRxBytesStart(double rxBytesStart) {
        this.rxBytesStart = rxBytesStart;
    }

    public void setTotalBytesEnd(double totalBytesEnd) {
        this.totalBytesEnd = totalBytesEnd;
    }

    public void setTotalBytesStart(double totalBytesStart) {
        this.totalBytesStart = totalBytesStart;
    }

    public void setTxBytesEnd(double txBytesEnd) {
        this.txBytesEnd = txBytesEnd;
    }

    public void setTxBytesStart(double txBytesStart) {
        this.txBytesStart = txBytesStart;
    }
}
