package com.taldalor.reelplay;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.taldalor.reelplay.h96";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kiosk";
  public static final int VERSION_CODE = 165;
  public static final String VERSION_NAME = "1.0";
  public static final String UPDATE_CLIENTS = "h96";
  public static final boolean KIOSK = true;
}
