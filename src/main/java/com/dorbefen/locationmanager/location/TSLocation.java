package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** An Android Location with the activity, motion and provider state at that moment, as JSON. */
public class TSLocation {
    private final long timestamp;
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, String activity) {
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, String activity, JSONObject provider) {
        // Milliseconds since the epoch; LocationDAO trims stored rows by age using this value.
        timestamp = location.getTime();
        TSConfig config = TSConfig.getInstance(context);
        // A new formatter each call, because SimpleDateFormat is not thread-safe. e.g. time 0
        // formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // UTC, so the literal Z is correct.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // is_moving and odometer are the config's values when the location is built, not
            // measured from the fix.
            json.put("timestamp", iso.format(new Date(timestamp)))
                    .put("is_moving", config.getIsMoving())
                    .put("odometer", config.getOdometer())
                    .put("coords", new JSONObject()
                            .put("latitude", location.getLatitude())
                            .put("longitude", location.getLongitude())
                            .put("accuracy", location.getAccuracy())
                            .put("speed", location.getSpeed())
                            .put("heading", location.getBearing())
                            .put("altitude", location.getAltitude()))
                    .put("activity", new JSONObject().put("type", activity))
                    .putOpt("provider", provider);
        } catch (JSONException e) {
            // JSONObject rejects NaN and infinite doubles.
            throw new IllegalArgumentException("Location is not a number: " + location, e);
        }
    }

    /** Marks this location as the one where the geofence's transition happened. */
    public void setGeofence(String identifier, String action, JSONObject extras) {
        try {
            // Replaces any geofence set before. putOpt leaves out null extras.
            json.put("geofence", new JSONObject().put("identifier", identifier).put("action", action)
                    .putOpt("extras", extras));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JSONObject toJson() {
        // Returns the live object, so later changes show in it.
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
