package dev.mai.android;

/**
 * Compile-time config.
 */
public final class BuildConfig {
  public static final String FLAVOR = "sideload";
  public static final boolean SELF_UPDATE = true;
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ad.mai.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 29000;
  public static final String VERSION_NAME = "0.29.0";
}
