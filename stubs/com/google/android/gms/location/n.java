// Stand-in for the outside services library's location services: handed on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.i;

public class n {

    /** API. */
    public static final Api a = new Api();

    /** FusedLocationApi. */
    public static final FusedLocationApi b = new FusedLocationApi();

    /** SettingsApi. */
    public static final SettingsApi d = new SettingsApi();

    static LocationManager locationManager(i client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationApi {

        /** getLastLocation: the newest last known fix of the enabled providers, or null. */
        public Location a(i client) {
            LocationManager manager = locationManager(client);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
            return best;
        }
    }

    public static class SettingsApi {

        /**
         * checkLocationSettings: met when location is on and, for a high accuracy request, GPS is
         * on; otherwise the user can be sent to the settings screen.
         */
        public PendingResult<q> a(i client, o request) {
            LocationManager manager = locationManager(client);
            boolean met = manager.isLocationEnabled();
            for (LocationRequest r : request.requests)
                if (r.priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
                    met &= manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            return new PendingResult<>(new q(new Status(met ? Status.SUCCESS : Status.RESOLUTION_REQUIRED)));
        }
    }
}
