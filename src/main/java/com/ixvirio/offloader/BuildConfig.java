package com.ixvirio.offloader;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.ixvirio.acn.flashwifi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "acn";
  public static final int VERSION_CODE = 979760;
  public static final String VERSION_NAME = "5.1.248";
  public static final boolean DEBUG = Boolean.parseBoolean(null);
}
