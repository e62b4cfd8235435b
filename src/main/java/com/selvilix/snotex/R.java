package com.selvilix.snotex;

public final class R {
  private R() {}

  public static final class color {
    public static int snotex_launcher_background=0x7f020006;
    public static int snotex_window_dark=0x7f020007;
    public static int snotex_window_light=0x7f020008;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground=0x7f040006;
    public static int snotex_app_icon_official=0x7f040014;
    public static int snotex_launcher_centered=0x7f040015;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f090001;

    private string() {}
  }

  public static final class style {
    public static int Theme_SnoTeX=0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules=0x7f0c0000;

    private xml() {}
  }
}
