package net.fennora.sytaren.carmanlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "net.fennora.sytaren.carmanlib";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_HASH = "c0ae073";
  public static final String VERSION_NAME = "4.2.56";
}
