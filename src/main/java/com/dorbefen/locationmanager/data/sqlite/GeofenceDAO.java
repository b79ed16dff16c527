package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import org.json.JSONException;
import org.json.JSONObject;

/** The stored geofences, by identifier. */
public class GeofenceDAO {
    private static final String TABLE = "geofences";
    private final DatabaseHelper database;

    /**
     * A new DAO each call, sharing the single DatabaseHelper.
     */
    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(DatabaseHelper.getInstance(context));
    }

    private GeofenceDAO(DatabaseHelper database) {
        this.database = database;
    }

    /** Stores the geofence, replacing one with the same identifier. */
    public void create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.identifier);
        values.put("latitude", geofence.latitude);
        values.put("longitude", geofence.longitude);
        values.put("radius", geofence.radius);
        // Booleans are stored as 1 or 0; find reads them back with == 1.
        values.put("notifyOnEntry", geofence.notifyOnEntry);
        values.put("notifyOnExit", geofence.notifyOnExit);
        values.put("notifyOnDwell", geofence.notifyOnDwell);
        values.put("loiteringDelay", geofence.loiteringDelay);
        // Missing extras are stored as NULL, and find then leaves them unset.
        values.put("extras", geofence.extras == null ? null : geofence.extras.toString());
        // identifier is the primary key, so the same identifier overwrites the earlier row.
        database.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public TSGeofence find(String identifier) {
        try (Cursor c = database.getReadableDatabase().query(TABLE, null, "identifier = ?",
                new String[] {identifier}, null, null, null)) {
            // No row gives null, which is what removeGeofence tests for.
            if (!c.moveToFirst()) {
                return null;
            }
            TSGeofence.Builder builder = new TSGeofence.Builder()
                    .setIdentifier(c.getString(c.getColumnIndexOrThrow("identifier")))
                    .setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")))
                    .setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")))
                    .setRadius(c.getFloat(c.getColumnIndexOrThrow("radius")))
                    .setNotifyOnEntry(c.getInt(c.getColumnIndexOrThrow("notifyOnEntry")) == 1)
                    .setNotifyOnExit(c.getInt(c.getColumnIndexOrThrow("notifyOnExit")) == 1)
                    .setNotifyOnDwell(c.getInt(c.getColumnIndexOrThrow("notifyOnDwell")) == 1)
                    .setLoiteringDelay(c.getInt(c.getColumnIndexOrThrow("loiteringDelay")));
            String extras = c.getString(c.getColumnIndexOrThrow("extras"));
            if (extras != null) {
                builder.setExtras(new JSONObject(extras));
            }
            return builder.build();
        } catch (JSONException | TSGeofence.Exception e) {
            // A row that cannot be rebuilt throws rather than returning null, so it is never taken
            // for a missing geofence.
            throw new IllegalStateException("Stored geofence is unreadable: " + identifier, e);
        }
    }

    /** Removes one geofence; false when none had that identifier. */
    public boolean remove(String identifier) {
        // identifier is the primary key, so the delete affects 0 or 1 rows.
        return database.getWritableDatabase().delete(TABLE, "identifier = ?", new String[] {identifier}) > 0;
    }

    public void removeAll() {
        database.getWritableDatabase().delete(TABLE, null, null);
    }
}
