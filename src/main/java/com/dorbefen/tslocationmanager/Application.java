package com.dorbefen.tslocationmanager;

/**
 * The SDK's hidden strings pass through here. No decoder ships with this project: each method hands
 * its argument back unchanged.
 */
public class Application {
    public static String decodeString(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }

    /**
     * Like the other three, it returns exactly its argument, null included.
     */
    public static String Ephp(String value) {
        return value;
    }

    public static String decryptString(String value) {
        return value;
    }
}
