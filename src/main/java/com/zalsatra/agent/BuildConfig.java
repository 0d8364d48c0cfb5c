package com.zalsatra.agent;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zalsatra.agent.fleet";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "fleet";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0-fleet";
  public static final boolean IS_FLEET = true;
  public static final String DEFAULT_CONVEX_URL = "https://convex-site.backend.example";
  public static final String DEFAULT_MQTT_URL = "ssl://mqtt.backend.example:8883";
}
