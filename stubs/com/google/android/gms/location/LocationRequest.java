// Stand-in for the outside services library: a location request.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;
    long interval;
    long fastestInterval;

    /** create. */
    public static LocationRequest a() {
        return new LocationRequest();
    }

    /** setPriority. */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    /** setInterval. */
    public LocationRequest a(long millis) {
        // Negative intervals are accepted here, unlike the real class, which throws.
        interval = millis;
        return this;
    }

    /** setFastestInterval. */
    public LocationRequest c(long millis) {
        fastestInterval = millis;
        return this;
    }
}
