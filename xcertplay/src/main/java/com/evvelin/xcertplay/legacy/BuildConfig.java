package com.evvelin.xcertplay.legacy;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.diplay.legacy";
    public static final String BUILD_TYPE = "debug";

    public static final int VERSION_CODE = 45;
    public static final String VERSION_NAME = "0.2.7-lynk-api19-preview45";
    public static final String RELEASE_CHANNEL = "lynk-api19";
    public static final String EASYPLAY_UPDATE_URL = "https://updates.example/latest.json";
}
