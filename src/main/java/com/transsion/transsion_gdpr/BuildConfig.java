package com.transsion.transsion_gdpr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.transsion.transsion_gdpr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "os8";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "1.0.34.14-alpha01";
}
