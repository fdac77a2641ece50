/*
 * Holds the app's custom permission names as string constants, each prefixed with the package
 * name, inside a nested permission class.
 */
package com.zalrevio.ydgcxtlcbeta;

/**
 * Permission names, each scoped by the package com.zalrevio.ydgcxtlcbeta.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.zalrevio.ydgcxtlcbeta.permission.C2D_MESSAGE";
    public static final String MESSAGE="com.zalrevio.ydgcxtlcbeta.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE="com.zalrevio.ydgcxtlcbeta.permission.MIPUSH_RECEIVE";
  }
}
