package com.zalsatra.agent;

/**
 * Resource ID holder.
 */
public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int device_admin_receiver = 2131755008;
    public static int device_filter = 2131755009;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558428;
    public static int notification_channel_name = 2131558436;
    public static int notification_title = 2131558437;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131165277;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034165;
  }
}
