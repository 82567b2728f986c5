package com.quavaza.whisk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quavaza.whisk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 2060;
  public static final String VERSION_NAME = "Whisk 2.3.3";
}
