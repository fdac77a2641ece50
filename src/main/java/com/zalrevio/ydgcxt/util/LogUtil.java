/*
 * Thin wrappers over Log.i that take the tag from a class's simple name or from a given string;
 * the Throwable form logs the exception's text together with its stack trace.
 */
package com.zalrevio.ydgcxt.util;

import android.util.Log;

/**
 * 日志
 */
public class LogUtil {

    public static void i(Class<?> cls, String msg) {
        Log.i(cls.getSimpleName(), msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(Class<?> cls, Throwable throwable) {
        Log.i(cls.getSimpleName(), String.valueOf(throwable), throwable);
    }
}
