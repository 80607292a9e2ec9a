package com.garvira.sonhar.morpheus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvira.sonhar.morpheus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  // Fields from default config.
  @Deprecated
  public static final String PACKAGE_NAME = "com.garvira.sonhar.morpheus";
}
