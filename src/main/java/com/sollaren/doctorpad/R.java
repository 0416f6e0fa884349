package com.sollaren.doctorpad;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_background = 0x7f010000;
    public static int offline_button = 0x7f010001;
    public static int offline_button_text = 0x7f010002;
    public static int offline_hint = 0x7f010003;
    public static int offline_text = 0x7f010004;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f020000;
    public static int ic_launcher_foreground = 0x7f020001;
    public static int ic_usb_link = 0x7f020002;
  }

  public static final class id {
    private id() {}

    public static int offline_hint = 0x7f030000;
    public static int offline_overlay = 0x7f030001;
    public static int offline_retry = 0x7f030002;
    public static int offline_title = 0x7f030003;
    public static int usb_connection = 0x7f030004;
    public static int webview_container = 0x7f030005;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f040000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f050000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f060000;
    public static int camera_diagnostics = 0x7f060001;
    public static int camera_diagnostics_close = 0x7f060002;
    public static int camera_diagnostics_copy = 0x7f060003;
    public static int camera_diagnostics_description = 0x7f060004;
    public static int camera_diagnostics_refresh = 0x7f060005;
    public static int mic_denied = 0x7f060006;
    public static int no_browser = 0x7f060007;
    public static int offline_hint = 0x7f060008;
    public static int offline_retry = 0x7f060009;
    public static int offline_title = 0x7f06000a;
    public static int usb_connection = 0x7f06000b;
    public static int usb_connection_title = 0x7f06000c;
    public static int usb_unavailable = 0x7f06000d;
  }

  public static final class style {
    private style() {}

    public static int Theme_DoctorPadShell = 0x7f070000;
  }

  public static final class xml {
    private xml() {}

    public static int accessory_filter = 0x7f080000;
    public static int backup_rules = 0x7f080001;
    public static int data_extraction_rules = 0x7f080002;
  }
}
