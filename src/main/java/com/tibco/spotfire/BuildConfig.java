package com.tibco.spotfire;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tibco.spotfire";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.5.2";
  public static final int VERSION_CODE = 1447;
}
