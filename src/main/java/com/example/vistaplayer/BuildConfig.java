package com.example.vistaplayer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.vistaplayer.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "2.4: 21:33 24/03";
  public static final String API_URL = "https://api.staging.backend.example";
  public static final String SOCKET_URL = "https://ws.staging.backend.example";
}
