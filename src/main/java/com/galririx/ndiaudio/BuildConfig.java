package com.galririx.ndiaudio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvobex.dev";
  public static final String BUILD_TYPE = "profile";
  public static final String VERSION_NAME = "4.3.0";
  public static final int VERSION_CODE = 112;
}
