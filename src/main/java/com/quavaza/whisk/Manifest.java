/*
 * Declares the app's custom cloud-messaging permission name as a constant.
 */
package com.quavaza.whisk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.quavaza.whisk.gcm.permission.C2D_MESSAGE";
  }
}
