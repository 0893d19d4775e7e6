package com.transsion.transsion_gdpr;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.transsion.transsion_gdpr";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "os12";
    public static final int VERSION_CODE = 39;
    public static final String VERSION_NAME = "1.0.34.13";
}
