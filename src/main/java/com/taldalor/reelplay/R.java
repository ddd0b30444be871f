package com.taldalor.reelplay;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f030002;
    public static int reel_cyan = 0x7f030010;
    public static int reel_magenta = 0x7f030011;
    public static int reel_navy = 0x7f030012;
    public static int white = 0x7f030016;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f050058;
    public static int ic_launcher_foreground = 0x7f050059;
    public static int reelplay_logo = 0x7f050067;
    public static int reelplay_wordmark = 0x7f050068;
    public static int rp_wordmark_web = 0x7f050069;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class raw {
    private raw() {}

    public static int intro_audio = 0x7f0c0000;
    public static int intro_tv = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d0002;
  }

  public static final class style {
    private style() {}

    public static int Theme_Reelplay = 0x7f0e002e;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;
    public static int device_admin = 0x7f100002;
    public static int file_paths = 0x7f100003;
    public static int network_security_config = 0x7f100004;
  }
}
