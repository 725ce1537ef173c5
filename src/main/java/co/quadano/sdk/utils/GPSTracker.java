/*
 * Finds a device location and reverse-geocodes it, keeping the latest fix in a static field shared
 * by all instances. The context constructor runs getLocation. It picks GPS when that is enabled,
 * otherwise network, and otherwise falls back to GPS. It registers this object for updates on that
 * provider and then keeps the most accurate last known fix among the enabled providers.
 * onLocationChanged later replaces the shared fix and passes it to the application object. The
 * coordinate and address getters read that shared fix, and stopUsingGPS unregisters the listener.
 */
package co.quadano.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.c.d_2;
import android.util.Log;

import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.ui.fragments.Splash;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GPSTracker extends Service implements LocationListener {
    public static int PERMISSION_ALL = 1;
    /**
     * Coarse and fine location are checked together before any provider is queried.
     */
    public static String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static String TAG = GPSTracker.class.getName();

    private Context mContext;
    private String provider_info;
    // flag for GPS status
    boolean isGPSEnabled = false;

    // flag for network status
    boolean isNetworkEnabled = false;

    // flag for GPS tracking is enabled
    boolean isGPSTrackingEnabled = false;

    /**
     * Static, so a fix taken by one instance or by onLocationChanged is seen by every instance and
     * outlives stopUsingGPS.
     */
    public static Location location;
    /**
     * Cached coordinates stay 0.0 until a non-null fix is read.
     */
    double latitude;
    double longitude;

    /**
     * Geocoder lookups ask for one address, and each address getter uses only the first one.
     */
    int geocoderMaxResults = 1;

    // The minimum distance to change updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;

    // Declaring a Location Manager
    protected LocationManager locationManager;

    /**
     * Leaves mContext null, so onLocationChanged still stores the fix but its handoff to the
     * application throws and is caught.
     */
    public GPSTracker() { }

    public GPSTracker(Context context) {
        mContext = context;
        getLocation();
    }

    /**
     * Returns the shared fix, which may come from an earlier call or be null when no provider has
     * a last known location. Any exception, including a failed cast of the context to Activity
     * when permissions are missing, is logged and the current shared value is returned.
     */
    public Location getLocation() {
        try {
            if (!Splash.hasPermissions(mContext, PERMISSIONS)) {
                d_2.a((Activity) mContext, PERMISSIONS, PERMISSION_ALL);
            }

            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            // Getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

            // Getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            Log.d("GPSTracker", "111"+isGPSEnabled + isNetworkEnabled);

            if (isGPSEnabled) {
            Log.d("GPSTracker","22");
             isGPSTrackingEnabled = true;
                provider_info = LocationManager.GPS_PROVIDER;
                Log.d("GPSTracker","gpsEnabled "+provider_info);
            }else if(isNetworkEnabled) {
                isGPSTrackingEnabled = true;
                Log.d("GPSTracker","33");
                provider_info = LocationManager.NETWORK_PROVIDER;
                Log.d("GPSTracker","not gpsEnabled "+provider_info);
            }
            // With neither provider enabled on a first call, provider_info is unset and GPS
            // becomes the default. The field persists, so a later call with neither enabled keeps
            // the earlier choice.
            if(provider_info==null){
                 provider_info = LocationManager.GPS_PROVIDER;
            }
            // Zero minimum time and zero minimum distance ask for every update the provider sends.
            locationManager.requestLocationUpdates(provider_info, 0, 0, this);
            if (locationManager != null) {
                location = locationManager.getLastKnownLocation(provider_info);
                List<String> matchingProviders = locationManager.getProviders(true);
                Log.d("GPSTracker", matchingProviders.size()+" d");
                // Keep the most accurate last known location among the enabled providers
                for (String provider: matchingProviders) {
                    Log.d("GPSTracker",provider+" d");
                    Location l = locationManager.getLastKnownLocation(provider);
                    if (l != null) {
                        Log.d("GPSTracker",l.getLatitude()+" d");
                        // A smaller accuracy value means a tighter radius. Example: fixes with
                        // accuracy 30 and 12 meters keep the 12 meter one.
                        if (location == null || l.getAccuracy() < location.getAccuracy()) {
                            location = l;
                        }
                        Log.d("GPSTracker",location.getLatitude()+" d");
                    }
                }

                if (location != null) {
                    updateGPSCoordinates();
                }
            }

        }
        catch (Exception e) {
            Log.e(TAG, "Impossible to connect to LocationManager", e);
        }

        return location;
    }

    public void updateGPSCoordinates() {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            Log.d("GPSTracker", "updateGPSCoordinates "+longitude);
        }
    }

    /**
     * Refreshes from the shared fix when there is one, and otherwise returns the last cached
     * value.
     */
    public double getLatitude() {
        if (location != null) {
            latitude = location.getLatitude();
        }

        return latitude;
    }

    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }

        return longitude;
    }

    /**
     * Returns null when there is no fix, when the lookup fails or when it finds no address.
     */
    public String getCountryName(Context mContext) {
        List<Address> addresses = getGeocoderAddress(mContext);

        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            String country = address.getCountryName();

            return country;
        }

        return null;
    }

    public String getLocality(Context mContext) {
        List<Address> addresses = getGeocoderAddress(mContext);

        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            String locality = address.getLocality();

            return locality;
        }
        return null;
    }

    public String getPostalCode(Context mContext) {
        List<Address> addresses = getGeocoderAddress(mContext);

        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            String postalCode = address.getPostalCode();

            return postalCode;
        }
        return null;
    }

    public String getAddressLine(Context mContext) {
        List<Address> addresses = getGeocoderAddress(mContext);

        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            String addressLine = address.getAddressLine(0);

            return addressLine;
        }

        return null;
    }

    /**
     * The English locale makes names come back in English. An IOException is logged and null is
     * returned, the same as when no fix exists.
     */
    public List<Address> getGeocoderAddress(Context context) {
        if (location != null) {
            updateGPSCoordinates();

            Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
            try {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, this.geocoderMaxResults);

                return addresses;
            } catch (IOException e) {
                Log.e(TAG, "Impossible to connect to Geocoder", e);
            }
        }

        return null;
    }

    public boolean getIsGPSTrackingEnabled()
    {
        return this.isGPSTrackingEnabled;
    }
    /**
     * Unregisters this listener, while the shared fix keeps its last value.
     */
    public void stopUsingGPS()
    {
        if (locationManager != null)
        {
            locationManager.removeUpdates(GPSTracker.this);
        }
    }

    /**
     * Binding is not supported.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Stores the fix in the shared field first, so it is kept even when the handoff fails because
     * of a null context or an application object that is not ShareGApplication.
     */
    @Override
    public void onLocationChanged(Location location) {
        GPSTracker.location=location;
        try {
        if(mContext.getApplicationContext() != null){
            ((ShareGApplication)mContext.getApplicationContext()).setLocation(location);
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
        Log.d("GPSTracker ",location.getLatitude()+" f");

    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String providerName, int i, Bundle bundle)
    {
    }
}
