package io.bugtags.ui;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "io.bugtags.ui";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "io";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "2.0.1";
  public static final int LOG_LEVEL = 1;
  public static final boolean NET_ENABLED = true;
}
