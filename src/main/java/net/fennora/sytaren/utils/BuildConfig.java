package net.fennora.sytaren.utils;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "net.fennora.sytaren.utils";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_HASH = "351ba75";
  public static final String VERSION_NAME = "0.1.2";
}
