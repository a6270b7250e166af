package com.bravarex.nikokeyboard;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bravarex.nikokeyboard";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 77;
    public static final String VERSION_NAME = "9.7.0";
}
