package com.briravik.otr_kotlin;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.briravik.oldtimeradio";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "newUI";
    public static final int VERSION_CODE = 6112;
    public static final String VERSION_NAME = "6.1.1";
}
