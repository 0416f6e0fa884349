package com.sollaren.doctorpad;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.sollaren.doctorpad";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "0.2.3-device-test";
  public static final String SOURCE_COMMIT = "830e8b2360d15afdcf703b4203fe1131c1b1a66a";
  public static final boolean SOURCE_DIRTY = true;
  public static final String START_URL = "https://portal.example/";
  public static final String BRIDGE_ORIGIN = "https://portal.example";
  public static final String USB_ALLOWED_ROUTES = "adb,mtp,aoa";
  public static final boolean BUNDLED_WEB = false;
  public static final boolean FULLSCREEN = true;
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String[] ALLOWED_HOSTS = { "portal.example" };
}
