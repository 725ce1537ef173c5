/*
 * Takes a snapshot of device-wide traffic totals plus one per-uid TrafficRecord for each uid that
 * owns an installed application. All counters are read in the constructor, so each value reflects
 * the moment the snapshot was built. getApps returns the filled map keyed by uid.
 */
package co.quadano.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrafficSnapshotUsage {

    TrafficRecord device = null;
    HashMap<Integer, TrafficRecord> apps = new HashMap<Integer, TrafficRecord>();

    public TrafficSnapshotUsage(Context ctxt) {

        device = new TrafficRecord();
        // This local list hides the field of the same name, which is why the loop below writes
        // through this.apps.
        List<ApplicationInfo> apps = ctxt.getPackageManager().getInstalledApplications(0);
        Map<Integer, String> uidMap = new HashMap<Integer, String>();
        Map<Integer, String> appNameMap = new HashMap<>();
        // Several packages can share one uid. Later entries overwrite earlier ones in both maps,
        // so each uid keeps the last package name and label in list order.
        for (ApplicationInfo appInfo : apps) {
            uidMap.put(appInfo.uid, appInfo.packageName);
            String appName = getAppName(ctxt.getPackageManager(),appInfo.packageName);
            appNameMap.put(appInfo.uid, appName);
        }

        // Builds one record per distinct uid, so the map size equals the number of distinct uids.
        for (Integer uid : uidMap.keySet()) {
            this.apps.put(uid, new TrafficRecord(uid, uidMap.get(uid), appNameMap.get(uid)));
        }

    }

    private String getAppName(PackageManager pm, String pkg) {
        ApplicationInfo info = null;

        try {
            info=pm.getApplicationInfo(pkg, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            // NO-OP
        }

        // The label is turned into a String with toString. "(unknown)" is used when the package
        // cannot be found.
        String name = (info != null ? pm.getApplicationLabel(info) : "(unknown)").toString();
        return(name);
    }

    public HashMap<Integer, TrafficRecord> getApps() {
        return apps;
    }

    public TrafficRecord getDevice() {
        return device;
    }
}
