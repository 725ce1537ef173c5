/*
 * Holds byte counts read from TrafficStats when the record is built. The no-argument constructor
 * reads device-wide totals and copies them into the carrier fields. The uid constructor reads one
 * app's counts and leaves the carrier fields at 0. Wi-Fi values are the total minus the carrier
 * value, and the MB getters divide by 1,000,000.
 */
package co.quadano.sdk.utils;

import android.net.TrafficStats;

public class TrafficRecord {
    double tx=0.0, rx=0.0, carrierTx=0.0, carrierRx=0.0;
    String packageName=null, appName=null;

    /**
     * Carrier equals total here, so the Wi-Fi getters return 0 unless setRx or setTx change the
     * totals later. Example: carrierRx 3,000,000, then setRx(5,000,000), gives getWifiRx 2,000,000
     * and getWifiRxInMB 2.0.
     */
    public TrafficRecord() {
        tx=TrafficStats.getTotalTxBytes();
        rx=TrafficStats.getTotalRxBytes();

        carrierTx=tx;
        carrierRx=rx;
    }

    /**
     * Carrier stays 0, so the Wi-Fi values equal the whole uid count. TrafficStats returns
     * UNSUPPORTED (-1) where per-uid stats are not available.
     */
    public TrafficRecord(int uid, String packageName, String appName) {
        tx=TrafficStats.getUidTxBytes(uid);
        rx=TrafficStats.getUidRxBytes(uid);
        this.packageName=packageName;
        this.appName = appName;
    }
    public String getAppName(){
        return appName;
    }

    public double getCarrierRx() {
        return carrierRx;
    }

    /**
     * Decimal megabytes, so 2,500,000 bytes gives 2.5.
     */
    public double getCarrierRxInMB(){
        return carrierRx/1000000;
    }

    public double getCarrierTx() {

        return carrierTx;
    }

    public double getCarrierTxInMB(){
        return carrierTx/1000000;
    }

    public String getPackageName() {
        return packageName;
    }


    public double getRx() {
        return rx;
    }

    public double getRxInMB(){
        return rx/1000000;
    }

    public double getTx() {
        return tx;
    }

    public double getTxInMB(){
        return tx/1000000;
    }

    public double getWifiRx() {
        return(getRx()-getCarrierRx());
    }

    public double getWifiRxInMB(){
        return getWifiRx()/1000000;
    }

    public double getWifiTx() {
        return(getTx()-getCarrierTx());
    }

    public double getWifiTxInMB(){
        return getWifiTx()/1000000;
    }

    public void setPackageName(String packageName) {
        this.packageName=packageName;

    }

    public void setRx(double rx) {
        this.rx=rx;
    }

    public void setTx(double tx) {
        this.tx=tx;
    }
}
