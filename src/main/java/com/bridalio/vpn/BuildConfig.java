package com.bridalio.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "com.bridalio.vpn.debug";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "0.2.13";
  public static final String API_BASE_URL = "https://service.example/api/v1/";
  public static final boolean ALLOW_SERVER_OVERRIDE = false;
}
