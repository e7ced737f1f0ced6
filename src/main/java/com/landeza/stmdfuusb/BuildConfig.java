package com.landeza.stmdfuusb;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.landeza.stmdfuusb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "basic";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "1.25";
}
