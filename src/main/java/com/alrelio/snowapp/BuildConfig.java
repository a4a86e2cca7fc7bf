package com.alrelio.snowapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alrelio.snowInventory";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "snowInventory";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3.1";
}
