/*
 * Carries per-app byte counters as start and end readings for received, sent and total traffic,
 * and computes nothing from them. Any usage figure must be derived by the caller: rxBytesEnd 4500
 * minus rxBytesStart 1000 gives 3500. Unlike most classes in this package, it has no Gson
 * annotations and is not Serializable.
 */
package co.quadano.sdk.pojo;

public class AppDataUsageObject {
    /**
     * The fields are package-private, so code in co.quadano.sdk.pojo can read or write them
     * without the accessors; the double fields hold 0.0 until set.
     */
    String appName;
    String appUid;
    double rxBytesEnd;
    double rxBytesStart;
    double totalBytesEnd;
    double totalBytesStart;
    double txBytesEnd;
    double txBytesStart;

    public String getAppName() {
        return this.appName;
    }

    public String getAppUid() {
        return this.appUid;
    }

    public double getRxBytesEnd() {
        return this.rxBytesEnd;
    }

    public double getRxBytesStart() {
        return this.rxBytesStart;
    }

    public double getTotalBytesEnd() {
        return this.totalBytesEnd;
    }

    public double getTotalBytesStart() {
        return this.totalBytesStart;
    }

    public double getTxBytesEnd() {
        return this.txBytesEnd;
    }

    public double getTxBytesStart() {
        return this.txBytesStart;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppUid(String appUid) {
        this.appUid = appUid;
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
