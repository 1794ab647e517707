package com.ot.oem.iletx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.ot.oem.iletx";
  public static final int VERSION_CODE = 83;
  public static final String VERSION_NAME = "oem-v2.4.3-251029";
}
