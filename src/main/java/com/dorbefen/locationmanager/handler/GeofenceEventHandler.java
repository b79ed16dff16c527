/*
 * Handles one geofencing event from start to finish, inside the constructor. It logs the
 * triggering geofences and adds device and config values to the triggering location's extras. It
 * then posts a TSLocation on the default EventBus, and a GeofenceEvent for each geofence found in
 * GeofenceDAO. Persistence goes either through a PersistEvent subscriber or through LocationDAO,
 * with an optional sync afterwards. Each path ends by stopping the background task identified by
 * taskId after a one-second delay on the main thread.
 */
package com.dorbefen.locationmanager.handler;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.integrity.PluginChecker;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceEventHandler {
    public static String logTag = Application.decode("");

    /**
     * Background task handed to BackgroundTaskManager.stopBackgroundTask; it is kept so the
     * delayed runnables can end it after the constructor has returned.
     */
    private int taskId;
    private Context context;

    /**
     * All the work runs synchronously here, so taskId and context must be assigned before
     * handleGeofenceEvent reads them.
     */
    public GeofenceEventHandler(Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handleGeofenceEvent(geofencingEvent);
    }

    /**
     * Posts to the main looper, so the stop runs on the main thread after delay milliseconds
     * whatever thread calls this; each call schedules its own stop.
     */
    private void stopTaskDelayed (long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logTag + Application.decode(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Reuses the location's existing extras or a new Bundle; the setExtras call at the end is what
     * attaches a newly created bundle.
     */
    private void addDeviceExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) { extras = new Bundle(); }
        extras.putString(Application.decode(""), Application.decode(""));
        float odometer = config.getOdometer();
        extras.putFloat(Application.decode(""), odometer);

        // Read values from the sticky broadcast matching the filter.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.decode("")));
        // When no sticky broadcast matches the filter, the ratio and charging extras are simply
        // not added.
        if (stickyIntent != null) {
            // Float division of two int extras, each defaulting to -1: for example 45 and 100 give
            // 0.45, and if both are missing -1 / -1 gives 1.0.
            float ratio = (float) stickyIntent.getIntExtra(Application.decode(""), -1) / (float) stickyIntent.getIntExtra(Application.decode(""), -1);
            extras.putFloat(Application.decode(""), ratio);
            int status = stickyIntent.getIntExtra(Application.decode(""), -1);
            // Only the charging and full statuses count as charging; a missing status (-1) matches
            // neither, so the result is false.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            extras.putBoolean(Application.decode(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent geofencingEvent) {
        String event;
        String text;
        int transitionType = geofencingEvent.getGeofenceTransition();
        // Picks the sound and log text from the transition type; any value other than enter, exit
        // or dwell falls to the default branch.
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                event = Application.decode("");
                text = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                event = Application.decode("");
                text = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                event = Application.decode("");
                text = Application.decode("");
                break;
            default:
                event = "";
                text = Application.decode("");
        }
        TSMediaPlayer.getInstance().debug(context, event);

        // The log block has a header, then one row per triggering geofence request id, then a
        // closing line.
        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.decode("") + text));
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());

        Location geofenceLocation = geofencingEvent.getTriggeringLocation();
        addDeviceExtras(geofenceLocation);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // addDeviceExtras has already set a non-null bundle on this location, so the puts below
        // add to that same bundle.
        Bundle locationExtras = geofenceLocation.getExtras();

        boolean isMoving = config.getIsMoving();
        locationExtras.putBoolean(Application.decode(""), isMoving);

        float odometer = config.getOdometer();
        locationExtras.putFloat(Application.decode(""), odometer);

        // This single location carries the current provider and is posted once for the whole
        // event; the per-geofence locations built below omit the provider.
        TSLocation tsLocation = new TSLocation(context, geofenceLocation, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider());
        EventBus.getDefault().post(tsLocation);
        // Records whether any persistLocation call ran, because that method then takes over
        // scheduling the task stop.
        boolean persisting = false;
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            TSGeofence tsGeofence = dao.find(geofence.getRequestId());
            // A request id with no stored geofence is logged and skipped, so it gets neither an
            // event nor persistence.
            if (tsGeofence == null) {
                TSLog.logger.error(Application.decode("") + geofence.getRequestId());
                continue;
            }
            TSLocation eventLocation = new TSLocation(context, geofenceLocation, ActivityRecognitionService.getLastActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(geofencingEvent, tsGeofence, eventLocation);
            // A maximum record count of zero disables persistence, but the GeofenceEvent is still
            // posted; when persistence runs, it runs before the post.
            if (config.getMaxRecordsToPersist() != 0) {
                persistLocation(geofenceEvent.getLocation());
                persisting = true;
            }
            EventBus.getDefault().post(geofenceEvent);
        }
        // Covers the case where nothing was persisted, either because no geofence was found or
        // because persistence is disabled.
        if (!persisting) { stopTaskDelayed(1000); }
    }

    /**
     * Each path schedules a task stop, either directly or from the sync callback.
     */
    private void persistLocation(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.shouldPersist(location)) {
            stopTaskDelayed(1000);
            return;
        }
        // A PersistEvent subscriber, when present, takes over persistence.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // If the plugin is unavailable, only a warning is logged, and the stop at the end
            // still runs.
            if (PluginChecker.getInstance().isAvailable(context)) {
                PersistEvent event = new PersistEvent(context, location, config.getParams());
                EventBus.getDefault().post(event);
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decode("")));
            }
        } else if (config.getMaxDaysToPersist() != 0 && config.getPersist()) {
            boolean recordSuccess = LocationDAO.getInstance(context).persist(location);
            if (recordSuccess) {
                // With auto-sync on, the stop waits for the sync result, and the return skips the
                // final stop so it is not scheduled a second time.
                if (TSConfig.getInstance(context).getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onFailure(String error) {
                            stopTaskDelayed(1000);
                        }
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            stopTaskDelayed(1000);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.decode("") + location));
            }
        } else {
            stopTaskDelayed(1000);
            return;
        }
        // Reached after a PersistEvent post, after the plugin warning, after a failed write, or
        // after a successful write with auto-sync off.
        stopTaskDelayed(1000);
    }
}
