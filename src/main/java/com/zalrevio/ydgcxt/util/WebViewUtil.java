/*
 * Switches remote debugging on or off for every WebView in the process, since the setting is
 * static.
 */
package com.zalrevio.ydgcxt.util;

import android.webkit.WebView;

/**
 * WebView 设置
 */
public class WebViewUtil {

    /**
     * 开关 WebView 的远程调试（chrome://inspect）
     */
    public static void enableRemoteDebugging(boolean enable) {
        WebView.setWebContentsDebuggingEnabled(enable);
    }
}
