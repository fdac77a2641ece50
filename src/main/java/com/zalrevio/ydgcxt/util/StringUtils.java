/*
 * Null-tolerant string checks: isNull treats null and the empty string alike, and
 * getNoneNullString maps null to empty.
 */
package com.zalrevio.ydgcxt.util;

/**
 * 字符串判断
 */
public class StringUtils {

    /**
     * null 或空串
     */
    public static boolean isNull(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * null 转为空串
     */
    public static String getNoneNullString(String str) {
        return str == null ? "" : str;
    }
}
