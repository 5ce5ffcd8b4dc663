package com.quadefen.android;

/**
 * Compile-time configuration constants.
 * The three provider addresses can be pointed elsewhere for a run through Java system properties
 * (vaylor.accountBaseUrl, vaylor.defaultSubscriptionUrl, vaylor.updateCheckUrl); the values below
 * are the defaults.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.quadefen.android";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 19;
  public static final String ACCOUNT_BASE_URL = System.getProperty("vaylor.accountBaseUrl", "https://sub.provider.example");
  public static final String DEFAULT_SUBSCRIPTION_URL =
      System.getProperty("vaylor.defaultSubscriptionUrl", ACCOUNT_BASE_URL + "/subscription/public");

  public static final String UPDATE_CHECK_URL =
      System.getProperty("vaylor.updateCheckUrl", "https://www.provider-site.example/assets/downloads/version.json");
}
