/*
 * Formats the current time in the default time zone as yyyy-MM-dd HH:mm:ss, building a new
 * formatter for each call so concurrent callers share no formatter state.
 */
package com.zalrevio.ydgcxt.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public class DateFormatUtil {

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
