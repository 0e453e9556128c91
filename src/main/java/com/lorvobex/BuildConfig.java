package com.lorvobex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvobex.dev";
  public static final String BUILD_TYPE = "release";
  public static final String PROJECT_NAME = "kconnect";
  public static final String OSBUNDLEIDDEV = "com.k-array.connect";
  public static final String FLAVOR = "development";
  public static final int VERSION_CODE = 103;
  public static final String VERSION_NAME = "3.3.1";
  public static final String NODE_ENV = "dev";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
