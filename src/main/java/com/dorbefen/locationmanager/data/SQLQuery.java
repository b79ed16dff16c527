package com.dorbefen.locationmanager.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Which records of a table to read. */
public class SQLQuery {
    private final String orderBy;

    private SQLQuery(String orderBy) {
        this.orderBy = orderBy;
    }

    /** All records, oldest first. */
    public static SQLQuery create() {
        // Ids come from AUTOINCREMENT, so id order is insertion order.
        return new SQLQuery("id ASC");
    }

    public Cursor select(SQLiteDatabase db, String table) {
        // No selection: every row of the table.
        return db.query(table, null, null, null, null, null, orderBy);
    }
}
