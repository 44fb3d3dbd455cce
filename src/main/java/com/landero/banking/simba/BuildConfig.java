package com.landero.banking.simba;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.landero.simba.gbkr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gbkr";
  public static final int VERSION_CODE = 167;
  public static final String VERSION_NAME = "1.6.r2333";
}
