package com.mellera.z4mobile;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.mellera.z4mobile";
  public final static String BUILD_TYPE = "unsigned";
  public final static String FLAVOR = "standard";
  public final static int VERSION_CODE = 100626;
  public final static String VERSION_NAME = "10.6.26";
}
