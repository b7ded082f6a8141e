package com.renravel.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * The permission name starts with the same application id as BuildConfig.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.renravel.renravel.permission.C2D_MESSAGE";
  }
}
