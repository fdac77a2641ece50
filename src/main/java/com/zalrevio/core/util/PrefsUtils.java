/*
 * Wraps one SharedPreferences file, named mprefs and opened in private mode on every call, with
 * typed getters and setters. A missing string reads as null; a missing int reads as the caller's
 * default.
 */
package com.zalrevio.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好存储: every key lives in one private preferences file.
 */
public class PrefsUtils {

    private static final String NAME = "mprefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * null when the key is absent.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // failed disk write is not reported to the caller.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
