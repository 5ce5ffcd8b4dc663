package com.quadefen.android;

/**
 * Compile-time configuration constants.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.quadefen.android";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 19;
  public static final String ACCOUNT_BASE_URL = "https://sub.provider.example";
  public static final String DEFAULT_SUBSCRIPTION_URL = ACCOUNT_BASE_URL + "/subscription/public";

  public static final String UPDATE_CHECK_URL = "https://www.provider-site.example/assets/downloads/version.json";
}
