package net.fennora.sytaren.baidumap;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "net.fennora.sytaren.baidumap";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final String VERSION_NAME = "0.2.94";
  public static final String GIT_HASH = "ba15a33";
}
