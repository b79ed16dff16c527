package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/** A geofence transition: the location where it happened, marked with the fence and the action. */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        String action;
        // Transition codes become action names; any other code becomes UNKNOWN.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = "EXIT";
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = "DWELL";
                break;
            default:
                action = "UNKNOWN";
        }
        // Changes the given location in place, so the caller's TSLocation carries the geofence
        // too.
        location.setGeofence(geofence.identifier, action, geofence.extras);
        this.location = location;
    }

    public TSLocation getLocation() {
        return location;
    }
}
