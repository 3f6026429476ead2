package net.fennora.sytaren.weather;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "net.fennora.sytaren.weather";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_HASH = "6fa667f";
  public static final String VERSION_NAME = "0.0.3";
}
