package com.zalteto.dish_posapp_flutter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.dish.posapp.dish";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dishStandard";
  public static final int VERSION_CODE = 447;
  public static final String VERSION_NAME = "1.126.1";
  public static final String FLAVOR_brand = "dish";
  public static final String FLAVOR_store = "standard";
}
