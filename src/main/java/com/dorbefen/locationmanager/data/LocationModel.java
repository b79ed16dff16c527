package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/** A stored location: its row id and its JSON. */
public class LocationModel {
    /**
     * The locations table's row id; LocationDAO.destroy deletes by it.
     */
    public final long id;
    public final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }
}
