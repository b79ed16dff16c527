package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's entry point: tracking, pace, geofences, sync and the log. */
public class BackgroundGeolocation {
    /**
     * A cached pool starts threads as sync jobs need them and reclaims idle ones. getThreadPool
     * shares this pool.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;
    private final Context context;

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Keyed on the application context, so an Activity passed in is never kept. A different
     * application context replaces the instance.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        // Opened here so that the log has its table from the start.
        DatabaseHelper.getInstance(context);
    }

    public void stop(TSCallback callback) {
        TrackingService.stop(context);
        callback.onSuccess();
    }

    /**
     * Only stored in the config; each TSLocation built afterwards copies it as is_moving.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        TSLog.logger.info("Pace changed: isMoving " + isMoving);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        addGeofences(Collections.singletonList(geofence), null);
    }

    /** Stores the geofences and registers them with Play services; a failed registration is logged. */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        // An empty list registers nothing and reports success at once, since
        // GeofencingRequest.Builder.build rejects a request with no geofences.
        if (geofences.isEmpty()) {
            report(null, callback);
            return;
        }
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        GeofencingRequest.Builder request = new GeofencingRequest.Builder();
        for (TSGeofence geofence : geofences) {
            // Stored before registration, so a failed registration leaves the row in the table;
            // the failure is only logged and reported.
            dao.create(geofence);
            // Bit flags, e.g. entry and exit give ENTER | EXIT = 1 | 2 = 3; all three false gives
            // 0.
            int transitions = (geofence.notifyOnEntry ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                    | (geofence.notifyOnExit ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                    | (geofence.notifyOnDwell ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
            request.addGeofence(new Geofence.Builder()
                    .setRequestId(geofence.identifier)
                    .setCircularRegion(geofence.latitude, geofence.longitude, geofence.radius)
                    .setTransitionTypes(transitions)
                    .setLoiteringDelay(geofence.loiteringDelay)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build());
        }
        // From addGeofence the callback is null, so a failure there is only logged.
        whenDone(geofencingClient().addGeofences(request.build(), geofencePendingIntent()),
                "Geofences registration", callback);
    }

    /** Removes one geofence; onFailure when none has that identifier. */
    public void removeGeofence(String identifier, TSCallback callback) {
        // Checked against the local table, not against Play services.
        if (GeofenceDAO.getInstance(context).find(identifier) == null) {
            callback.onFailure("Geofence not found: " + identifier);
            return;
        }
        removeGeofences(Collections.singletonList(identifier), callback);
    }

    /** Removes the named geofences; an empty list removes all of them. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        Task<Void> task;
        // Clears the whole table and unregisters every geofence registered with this
        // PendingIntent.
        if (identifiers.isEmpty()) {
            dao.removeAll();
            task = geofencingClient().removeGeofences(geofencePendingIntent());
        } else {
            for (String identifier : identifiers) {
                dao.remove(identifier);
            }
            task = geofencingClient().removeGeofences(identifiers);
        }
        // Play services' result is only logged; the callback is answered without waiting for it.
        whenDone(task, "Geofences removal", null);
        callback.onSuccess();
    }

    private GeofencingClient geofencingClient() {
        return LocationServices.getGeofencingClient(context);
    }

    /**
     * Same request code and intent every time, so this matches the PendingIntent used at
     * registration, which removeGeofences(PendingIntent) relies on. It is mutable because Play
     * services fills in the event extras.
     */
    private PendingIntent geofencePendingIntent() {
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private static void whenDone(Task<Void> task, final String what, final TSCallback callback) {
        task.addOnCompleteListener(done -> report(done.isSuccessful() ? null
                : what + " failed: " + done.getException(), callback));
    }

    /**
     * Errors are logged even with no callback; a null callback silences only the report.
     */
    private static void report(String error, TSCallback callback) {
        if (error != null) {
            TSLog.logger.error(TSLog.error(error));
        }
        if (callback == null) {
            return;
        }
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onFailure(error);
        }
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog(context);
        callback.onSuccess();
    }

    /**
     * POSTs the stored locations, with the config's params, to the config's url, off the calling
     * thread. On a 2xx answer they are deleted and handed to onSuccess.
     */
    public void sync(final TSSyncCallback callback) {
        // Callbacks are invoked on a pool thread, not the caller's.
        threadPool.execute(() -> {
            LocationDAO dao = LocationDAO.getInstance(context);
            // A snapshot: only these rows are deleted after upload, and locations stored meanwhile
            // wait for the next sync.
            List<LocationModel> locations = dao.all();
            String error = upload(locations);
            if (error != null) {
                TSLog.logger.error(TSLog.error(error));
                callback.onFailure(error);
                return;
            }
            // Reached only after a 2xx answer.
            dao.destroy(locations);
            TSLog.logger.info("Synced " + locations.size() + " locations");
            callback.onSuccess(locations);
        });
    }

    /** Returns why the upload failed, or null when the server took it. */
    private String upload(List<LocationModel> locations) {
        TSConfig config = TSConfig.getInstance(context);
        String url = config.getUrl();
        // No url fails without touching the network.
        if (url.isEmpty()) {
            return "Sync failed: no url";
        }
        JSONArray array = new JSONArray();
        for (LocationModel location : locations) {
            array.put(location.json);
        }
        try {
            // params is copied through its string form, so adding "location" never changes the
            // stored config. A params key named "location" is overwritten.
            JSONObject body = new JSONObject(config.getParams().toString()).put("location", array);
            int status = post(url, "application/json", body.toString());
            // e.g. 204 / 100 = 2 succeeds; 301 / 100 = 3 fails.
            return status / 100 == 2 ? null : "Sync failed: HTTP " + status;
        } catch (IOException | JSONException e) {
            return "Sync failed: " + e;
        }
    }

    /** POSTs body to url and returns the HTTP status. */
    public static int post(String url, String contentType, String body) throws IOException {
        // Connection and write errors throw IOException; a non-2xx answer is returned as its
        // status, not thrown.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            // Runs even when the write throws.
            connection.disconnect();
        }
    }
}
