package com.dorbefen.locationmanager.service;

/** Keeps the last activity that was detected. */
public class ActivityRecognitionService {
    /**
     * Starts as "unknown"; volatile, so any thread reads the latest value.
     */
    private static volatile String lastActivity = "unknown";

    public static String getLastActivity() {
        return lastActivity;
    }
}
