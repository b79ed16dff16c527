package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps the app running while tracking. Locations come from Android's LocationManager: the first fix
 * after start() goes to its callback; in tracking mode 1 each fix is stored and posted on EventBus.
 */
public class TrackingService extends Service {
    public static final int ERROR_PERMISSION_DENIED = 1;
    public static final int ERROR_LOCATION_DISABLED = 2;
    private static final long INTERVAL_MS = 1000;

    /**
     * One listener at a time, guarded by the synchronized static methods; start replaces any
     * earlier one.
     */
    private static Listener listener;

    private static class Listener implements LocationListener {
        private final Context context;
        private TSLocationCallback callback;

        Listener(Context context, TSLocationCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Activity and provider are read when the fix arrives, not when tracking started.
            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(),
                    TSLocationManager.getInstance(context).getCurrentLocationProvider());
            TSConfig config = TSConfig.getInstance(context);
            // Only mode 1 while enabled stores and posts fixes. Other modes feed just the
            // first-fix callback.
            if (config.getEnabled() && config.getTrackingMode() == 1) {
                // A fix that shouldPersist rejects, or that fails to store, is still posted.
                if (config.shouldPersist(tsLocation) && !LocationDAO.getInstance(context).persist(tsLocation)) {
                    TSLog.logger.error(TSLog.error("Failed to store location " + tsLocation));
                }
                EventBus.getDefault().post(tsLocation);
            }
            if (callback != null) {
                // Cleared before the call, so each start's callback fires at most once, even if
                // onLocation re-enters.
                TSLocationCallback first = callback;
                callback = null;
                first.onLocation(tsLocation);
            }
        }
    }

    /** Turns tracking on, starts this service and asks Android for location updates. */
    public static synchronized void start(Context context, TSLocationCallback callback) {
        Context app = context.getApplicationContext();
        // Either fine or coarse permission is enough.
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TSLog.logger.warn(TSLog.warn("Location permission denied"));
            // On both error paths callback must not be null; it is called on the caller's thread.
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        }
        if (!ServiceHelper.isLocationServicesEnabled(app)) {
            TSLog.logger.warn(TSLog.warn("Location services are disabled"));
            callback.onError(ERROR_LOCATION_DISABLED);
            return;
        }
        // Without this, a repeated start would leave two listeners delivering fixes.
        removeUpdates(app);
        // Enabled before updates are requested, so the first fix already sees tracking on.
        TSConfig.getInstance(app).setEnabled(true);
        ServiceHelper.startService(app);
        listener = new Listener(app, callback);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS when enabled, else network, without checking that network is enabled.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // At most one fix a second, with no minimum distance; callbacks run on the main thread.
        locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0, listener, Looper.getMainLooper());
        TSLog.logger.info("Tracking started with " + provider + " in mode " + TSConfig.getInstance(app).getTrackingMode());
    }

    /** Switches the tracking mode and starts again in it. */
    public static synchronized void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        // Saved before restarting. If start then reports an error, the new mode stays saved.
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        start(context, callback);
    }

    /** Turns tracking off, removes the location updates and stops this service. */
    public static synchronized void stop(Context context) {
        Context app = context.getApplicationContext();
        TSConfig.getInstance(app).setEnabled(false);
        removeUpdates(app);
        app.stopService(new Intent(app, TrackingService.class));
        TSLog.logger.info("Tracking stopped");
    }

    private static void removeUpdates(Context context) {
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            listener = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android restarts the service after killing it; the intent may then be null.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it only runs started.
        return null;
    }
}
