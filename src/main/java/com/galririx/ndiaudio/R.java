package com.galririx.ndiaudio;

/**
 * Resource ID constants.
 */
public final class R {
  private R() {}

  public static final class bool {
    public static int ndi_streaming_supported = 0x7f050003;

    private bool() {}
  }

  public static final class color {
    public static int launcher_bg = 0x7f060047;

    private color() {}
  }

  public static final class drawable {
    public static int ic_stat_stream = 0x7f080075;
    public static int launch_background = 0x7f080076;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_background = 0x7f0d0001;
    public static int ic_launcher_foreground = 0x7f0d0002;
    public static int ic_launcher_monochrome = 0x7f0d0003;
    public static int ic_launcher_round = 0x7f0d0004;

    private mipmap() {}
  }

  public static final class style {
    public static int LaunchTheme = 0x7f0f00a3;
    public static int NormalTheme = 0x7f0f00a4;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f110000;

    private xml() {}
  }
}
