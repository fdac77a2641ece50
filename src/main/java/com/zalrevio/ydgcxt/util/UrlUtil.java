package com.zalrevio.ydgcxt.util;

import android.net.Uri;

/**
 * URL 解码与编码（HTTP 客户端自身的 URL 编码已关闭）
 */
public class UrlUtil {

    /**
     * URL 中保留不编码的字符
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'$;[]";

    public static String decodeUrl(String url) {
        return Uri.decode(url);
    }

    /**
     * 编码空格、中文等字符，保留 URL 的结构字符
     */
    public static String encodeUrl(String url) {
        return Uri.encode(url, ALLOWED_URI_CHARS);
    }
}
