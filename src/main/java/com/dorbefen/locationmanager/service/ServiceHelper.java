package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public class ServiceHelper {
    /** Whether the device's location setting is on. */
    public static boolean isLocationServicesEnabled(Context context) {
        // LocationManager.isLocationEnabled exists from API 28 on.
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled();
    }

    public static void startService(Context context) {
        // TrackingService.start passes the application context here.
        context.startService(new Intent(context, TrackingService.class));
    }
}
