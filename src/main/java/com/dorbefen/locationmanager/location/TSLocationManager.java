package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the state of Android's location providers. */
public class TSLocationManager {
    private final LocationManager locationManager;

    public static TSLocationManager getInstance(Context context) {
        // A new instance each call; values are read at call time, not cached.
        return new TSLocationManager(context);
    }

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Whether location is on, and which of the GPS and network providers are enabled. */
    public JSONObject getCurrentLocationProvider() {
        try {
            return new JSONObject()
                    .put("enabled", locationManager.isLocationEnabled())
                    .put("gps", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    .put("network", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
