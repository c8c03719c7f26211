package com.lanvanex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.Mile.My.Doll.Design.Avatar.Creator";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comMileMyDollDesignAvatarCreator";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.4";
}
