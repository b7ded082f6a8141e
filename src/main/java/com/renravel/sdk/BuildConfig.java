package com.renravel.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renravel.renravel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "7.3.19.2";
  public static final String APP_CLASS_NAME = "renravel";
  public static final String APP_CLASS_ID = "1";
  public static final boolean  RIGHT_TO_LEFT = false;
}
