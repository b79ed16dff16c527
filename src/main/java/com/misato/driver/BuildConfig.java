package com.misato.driver;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.misato.driver";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "3.1.2";
    public static final int VERSION_CODE = 115;
}
