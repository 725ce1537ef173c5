/*
 * Groups the usage figures for one update: a list of per-app usage entries, Rx and Tx pairs for
 * carrier data, total usage and wifi, and a single shareg value. The fields are package-private,
 * so code in the same package can read and write them directly, bypassing the accessors. None of
 * them carries a Gson annotation, and the doubles start at 0.0.
 */
package co.quadano.sdk.pojo;

import java.util.List;

public class Update {
    /**
     * Has no initializer, so it stays null until setAppUsage is called; the setter keeps the
     * caller's list rather than a copy.
     */
    List<AppUsage> appUsage;
    double carrierDataRx;
    double carrierDataTx;
    double shareg;
    double totalUsageRx;
    double totalUsageTx;
    double wifiRx;
    double wifiTx;

    public List<AppUsage> getAppUsage() {
        return this.appUsage;
    }

    public double getCarrierDataRx() {
        return this.carrierDataRx;
    }

    public double getCarrierDataTx() {
        return this.carrierDataTx;
    }

    public double getShareg() {
        return this.shareg;
    }

    public double getTotalUsageRx() {
        return this.totalUsageRx;
    }

    public double getTotalUsageTx() {
        return this.totalUsageTx;
    }

    public double getWifiRx() {
        return this.wifiRx;
    }

    public double getWifiTx() {
        return this.wifiTx;
    }

    public void setAppUsage(List<AppUsage> list) {
        this.appUsage = list;
    }

    public void setCarrierDataRx(double carrierDataRx) {
        this.carrierDataRx = carrierDataRx;
    }

    public void setCarrierDataTx(double carrierDataTx) {
        this.carrierDataTx = carrierDataTx;
    }

    public void setShareg(double shareg) {
        this.shareg = shareg;
    }

    public void setTotalUsageRx(double totalUsageRx) {
        this.totalUsageRx = totalUsageRx;
    }

    public void setTotalUsageTx(double totalUsageTx) {
        this.totalUsageTx = totalUsageTx;
    }

    public void setWifiRx(double wifiRx) {
        this.wifiRx = wifiRx;
    }

    public void setWifiTx(double wifiTx) {
        this.wifiTx = wifiTx;
    }
}
