package com.dorbefen.locationmanager.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.handler.GeofenceEventHandler;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

/** Receives Play services' geofencing intents and hands each event to a GeofenceEventHandler. */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent gives null for an intent without geofencing data. Such intents and error
        // events are logged and dropped before any background task starts.
        if (event == null || event.hasError()) {
            TSLog.logger.error(TSLog.error("Geofencing event dropped: "
                    + (event == null ? "no event" : GeofenceStatusCodes.getStatusCodeString(event.getErrorCode()))));
            return;
        }
        // Started before the handoff; the handler gets its id.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceEventHandler(context, event, taskId);
    }
}
