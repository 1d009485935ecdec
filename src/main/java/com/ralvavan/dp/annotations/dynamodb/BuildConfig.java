package com.ralvavan.dp.annotations.dynamodb;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvavan.dp.annotations.dynamodb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "4.7.0";
  // Fields from build type: release
  public static final String BRANCH = "release/4.7.0.x";
  public static final String COMMIT = "4cbbac48341dc803806b0f9ddf686e1be594e292";
  public static final String COMMIT_SHORT = "4cbbac4";
}
