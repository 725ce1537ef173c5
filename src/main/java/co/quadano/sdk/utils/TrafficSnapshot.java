/*
 * Records the device-wide traffic totals when it is built. The apps map starts empty, and nothing
 * in this class fills it. getApps returns the map itself, so entries a caller adds show up in
 * later calls.
 */
package co.quadano.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

public class TrafficSnapshot {

    TrafficRecord device = null;
    HashMap<Integer, TrafficRecord> apps = new HashMap<Integer, TrafficRecord>();

    public TrafficSnapshot(Context ctxt) {

        device = new TrafficRecord();

    }

    /**
     * Returns the package's label, or "(unknown)" when the package manager cannot find the
     * package.
     */
    private String getAppName(PackageManager pm, String pkg) {
        ApplicationInfo info = null;

        try {
            info=pm.getApplicationInfo(pkg, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            // NO-OP
        }

        String name = (String) (info != null ? pm.getApplicationLabel(info) : "(unknown)");
        return(name);
    }

    public HashMap<Integer, TrafficRecord> getApps() {
        return apps;
    }

    public TrafficRecord getDevice() {
        return device;
    }
}
