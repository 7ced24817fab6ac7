package com.ixrebex.games;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixrebex.games";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "sideload";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.4.3";
    public static final String BANNER_AD_UNIT_ID =
        "ca-app-pub-0000000000000000/0000000000";
    public static final boolean ADS_TEST_MODE = true;
}
