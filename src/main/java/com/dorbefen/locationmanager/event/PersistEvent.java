package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/** Hands a location to be stored to the subscriber that takes over persistence. */
public class PersistEvent {
    public final Context context;
    public final TSLocation location;
    public final JSONObject params;

    /**
     * References are kept as given; the location is not copied.
     */
    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.context = context;
        this.location = location;
        this.params = params;
    }
}
