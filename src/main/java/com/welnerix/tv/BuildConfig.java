package com.welnerix.tv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.tv";
    public static final String FLAVOR = "exampleBrand";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final String APP_URL = "https://streaming.example/?device=tv&source=android-tv";
}
