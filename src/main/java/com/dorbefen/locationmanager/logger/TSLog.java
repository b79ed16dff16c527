package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's log: each record goes to Android's log and, at or above the log level, to the log table,
 * which keeps maxHistory days and can be uploaded.
 */
public class TSLog {
    public static final String TAG = "TSLocationManager";
    private static final String TABLE = "log";
    /** Indexed by log level: 1 error, 2 warn, 3 info, 4 debug. */
    private static final String[] LEVELS = {"", "ERROR", "WARN", "INFO", "DEBUG"};
    private static final String LINE = "════════════════════════════════════════";

    /**
     * 5 lies above every level the Logger produces (1 to 4), so by default every record is stored.
     */
    private static volatile int logLevel = 5;
    /**
     * Days of records kept. A change applies at the next stored record, since trimming runs only
     * there.
     */
    private static volatile int maxHistory = 3;

    public static final Logger logger = new Logger();

    public static class Logger {
        public void error(String message) {
            log(Log.ERROR, message, null);
        }

        public void error(String message, Throwable error) {
            log(Log.ERROR, message, error);
        }

        public void warn(String message) {
            log(Log.WARN, message, null);
        }

        public void info(String message) {
            log(Log.INFO, message, null);
        }

        public void debug(String message) {
            log(Log.DEBUG, message, null);
        }

        public void debug(String message, Throwable error) {
            log(Log.DEBUG, message, error);
        }
    }

    private static void log(int priority, String message, Throwable error) {
        String text = error == null ? message : message + "\n" + Log.getStackTraceString(error);
        // Android's log always gets the record, whatever the log level and whether a database is
        // open.
        Log.println(priority, TAG, text);
        // Android's priorities run from DEBUG (3) to ERROR (6); the log levels from error (1) to debug (4).
        int level = Log.ASSERT - priority;
        DatabaseHelper database = DatabaseHelper.opened();
        // Log.ASSERT is 7, so ERROR (6) becomes 1 and DEBUG (3) becomes 4. A logLevel of 0 stores
        // nothing.
        if (level > logLevel || database == null) {
            return;
        }
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("timestamp", now);
        values.put("level", LEVELS[level]);
        values.put("message", text);
        SQLiteDatabase db = database.getWritableDatabase();
        db.insert(TABLE, null, values);
        // Trims on every insert: with maxHistory 3, rows older than now minus 259200000 ms are
        // deleted. With 0, the row just inserted stays, because its timestamp equals now.
        db.delete(TABLE, "timestamp < ?", new String[] {String.valueOf(now - TimeUnit.DAYS.toMillis(maxHistory))});
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    /**
     * Opens a box: blank line, top border, title row, divider. boxRow lines follow, and nothing
     * here closes the box.
     */
    public static String header(String title) {
        return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        maxHistory = days;
    }

    /** POSTs the selected records as text to url, off the calling thread. */
    public static void uploadLog(final Context context, final String url, final SQLQuery query,
            final TSCallback callback) {
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            public void run() {
                StringBuilder text = new StringBuilder();
                SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
                // The cursor is closed before the upload, and all selected rows are held in memory
                // as one string.
                try (Cursor c = query.select(db, TABLE)) {
                    while (c.moveToNext()) {
                        text.append(c.getLong(c.getColumnIndexOrThrow("timestamp"))).append(' ')
                                .append(c.getString(c.getColumnIndexOrThrow("level"))).append(' ')
                                .append(c.getString(c.getColumnIndexOrThrow("message"))).append('\n');
                    }
                }
                // The callback runs on the pool thread, not the caller's.
                try {
                    int status = BackgroundGeolocation.post(url, "text/plain; charset=utf-8", text.toString());
                    // Any 2xx counts, e.g. 204 / 100 == 2. Every other status goes to onFailure
                    // with its number.
                    if (status / 100 == 2) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("Log upload failed: HTTP " + status);
                    }
                } catch (IOException e) {
                    callback.onFailure("Log upload failed: " + e);
                }
            }
        });
    }

    /** Empties the log table. */
    public static void destroyLog(Context context) {
        // Uses getInstance, unlike log(), which stores nothing when DatabaseHelper.opened() gives
        // null.
        DatabaseHelper.getInstance(context).getWritableDatabase().delete(TABLE, null, null);
    }
}
