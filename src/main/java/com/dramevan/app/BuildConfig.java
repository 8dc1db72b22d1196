package com.dramevan.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dramevan.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 110;
  public static final String VERSION_NAME = "1.0.101";
  // Generated fields
  public static final String DRAMEVAN_DISTRIBUTION = "direct";
  public static final String DRAMEVAN_SUBSCRIPTION_COMMERCE = "full";
  public static final String DRAMEVAN_BINARY_UPDATES = "self_hosted_apk";
  public static final String DRAMEVAN_ACCOUNT_CENTER_URL = "https://accounts.example/cuenta/plan";
}
