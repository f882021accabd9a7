/*
 * Holds two permission name strings as compile-time constants inside a nested permission class.
 */
package com.melmetix.vr.fsgo.cardboard;

/**
 * Permission names used by the app.
 */
public final class Manifest {
  public static final class permission {
    public static final String cardboard = "com.soldalix.fsgo.cardboard";

    public static final String C2D_MESSAGE = "com.melmetix.vr.fsgo.cardboard.permission.C2D_MESSAGE";
  }
}
