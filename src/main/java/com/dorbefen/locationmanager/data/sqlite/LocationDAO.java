package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** The stored locations, kept within the config's maxRecordsToPersist and maxDaysToPersist. */
public class LocationDAO {
    private static final String TABLE = "locations";
    private final Context context;
    private final DatabaseHelper database;

    /**
     * A new DAO each call, sharing the single DatabaseHelper.
     */
    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(context, DatabaseHelper.getInstance(context));
    }

    private LocationDAO(Context context, DatabaseHelper database) {
        this.context = context;
        this.database = database;
    }

    /** Stores the location; returns whether it was stored. */
    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("timestamp", location.getTimestamp());
        values.put("json", location.toJson().toString());
        SQLiteDatabase db = database.getWritableDatabase();
        // insert returns -1 on failure; the trims below run either way.
        long id = db.insert(TABLE, null, values);
        TSConfig config = TSConfig.getInstance(context);
        int maxDays = config.getMaxDaysToPersist();
        if (maxDays > 0) {
            // Milliseconds, like Location.getTime. e.g. maxDays 1 deletes rows older than now
            // minus 86,400,000 ms.
            long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxDays);
            db.delete(TABLE, "timestamp < ?", new String[] {String.valueOf(oldest)});
        }
        int maxRecords = config.getMaxRecordsToPersist();
        // 0 and -1 skip this trim.
        if (maxRecords > 0) {
            // Keeps the newest maxRecords ids. e.g. a limit of 3 with ids 1 to 5 deletes 1 and 2.
            db.delete(TABLE, "id NOT IN (SELECT id FROM " + TABLE + " ORDER BY id DESC LIMIT ?)",
                    new String[] {String.valueOf(maxRecords)});
        }
        return id != -1;
    }

    /** All stored locations, oldest first. */
    public List<LocationModel> all() {
        List<LocationModel> result = new ArrayList<>();
        try (Cursor c = database.getReadableDatabase().query(TABLE, new String[] {"id", "json"}, null, null, null, null, "id ASC")) {
            while (c.moveToNext()) {
                // Columns follow the projection: 0 is id, 1 is json.
                result.add(new LocationModel(c.getLong(0), new JSONObject(c.getString(1))));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Stored location is unreadable", e);
        }
        return result;
    }

    public void destroy(List<LocationModel> locations) {
        SQLiteDatabase db = database.getWritableDatabase();
        for (LocationModel location : locations) {
            // Deleted by id, so rows inserted since all() stay.
            db.delete(TABLE, "id = ?", new String[] {String.valueOf(location.id)});
        }
    }
}
