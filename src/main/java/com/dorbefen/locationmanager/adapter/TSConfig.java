package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's settings, one JSON object kept in SharedPreferences. */
public class TSConfig {
    private static final String PREFERENCES_KEY = "config";
    private static TSConfig instance;
    private final Context context;
    private final SharedPreferences preferences;
    private final JSONObject config;

    /**
     * Keyed on the application context, like BackgroundGeolocation.
     */
    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("TSConfig", Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            // An unreadable stored string starts from empty settings instead of failing.
            stored = new JSONObject(preferences.getString(PREFERENCES_KEY, "{}"));
        } catch (JSONException e) {
            stored = new JSONObject();
        }
        config = stored;
    }

    /** Merges the given keys into the settings. */
    public synchronized void updateWithJSONObject(JSONObject changes) {
        try {
            Iterator<String> keys = changes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Top-level keys replace the old value whole, so a nested object such as params is
                // not merged.
                config.put(key, changes.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // apply() writes in the background; the in-memory object is already updated, so getters
        // see the change at once.
        preferences.edit().putString(PREFERENCES_KEY, config.toString()).apply();
    }

    /**
     * Goes through updateWithJSONObject so every setter is persisted.
     */
    private void set(String key, Object value) {
        try {
            updateWithJSONObject(new JSONObject().put(key, value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Boolean getIsMoving() {
        return config.optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public Boolean getEnabled() {
        return config.optBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    /** 1: track locations; 0: geofences only. */
    public int getTrackingMode() {
        // Defaults to 1 when unset.
        return config.optInt("trackingMode", 1);
    }

    public void setTrackingMode(int trackingMode) {
        set("trackingMode", trackingMode);
    }

    public float getOdometer() {
        return (float) config.optDouble("odometer", 0);
    }

    /** At most this many stored locations; -1 for no limit, 0 to store none. */
    public int getMaxRecordsToPersist() {
        return config.optInt("maxRecordsToPersist", -1);
    }

    /** Stored locations are kept this many days; -1 for no limit. */
    public int getMaxDaysToPersist() {
        // Defaults to 1 day. LocationDAO trims by age only when this is positive, so 0 and -1 both
        // keep everything.
        return config.optInt("maxDaysToPersist", 1);
    }

    public Boolean getPersist() {
        return config.optBoolean("persist", true);
    }

    public Boolean getAutoSync() {
        return config.optBoolean("autoSync", false);
    }

    public String getUrl() {
        return config.optString("url", "");
    }

    public Boolean getDebug() {
        return config.optBoolean("debug", false);
    }

    /** Sent along with every sync. */
    public JSONObject getParams() {
        JSONObject params = config.optJSONObject("params");
        return params != null ? params : new JSONObject();
    }

    public boolean shouldPersist(TSLocation location) {
        // maxRecordsToPersist 0 stops storing even when persist is true.
        return getPersist() && getMaxRecordsToPersist() != 0;
    }

    public void setPluginForEvent(int event, String name) {
        JSONObject plugins = config.optJSONObject("plugins");
        try {
            set("plugins", (plugins != null ? new JSONObject(plugins.toString()) : new JSONObject()).put(name, event));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The event the named plugin is set for; 0 when none. */
    public int getPluginForEvent(String name) {
        JSONObject plugins = config.optJSONObject("plugins");
        return plugins != null ? plugins.optInt(name, 0) : 0;
    }
}
