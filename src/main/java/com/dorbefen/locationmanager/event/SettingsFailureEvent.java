package com.dorbefen.locationmanager.event;

/** Settings could not be verified: what to tell the user. */
public class SettingsFailureEvent {
    public final String title;
    public final String message;

    /**
     * Stored as given; neither field is checked for null.
     */
    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
