/*
 * Reads display metrics from the global Application: the portrait screen size is computed once
 * when the class loads, while the dp/px conversions read the current density on every call.
 */
package com.zalrevio.ydgcxt.util;

import android.util.DisplayMetrics;

import com.zalrevio.core.MApplication;

/**
 * 屏幕尺寸与 dp/px 换算，使用全局的 Application。
 */
public class DensityUtils {

    /**
     * 竖屏时的屏幕宽高（像素），与当前方向无关：宽取短边，高取长边
     */
    public static int screenWidth;
    public static int screenHeight;

    static {
        DisplayMetrics dm = getDisplayMetrics();
        // Example: a landscape reading of 1920x1080 gives width 1080 and height 1920.
        screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        screenHeight = Math.max(dm.widthPixels, dm.heightPixels);
    }

    private static DisplayMetrics getDisplayMetrics() {
        return MApplication.getApplication().getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * dp 转 px
     */
    public static int dip2px(float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 is 27.5 +
        // 0.5, giving 28px.
        return (int) (dpValue * getDisplayMetrics().density + 0.5f);
    }

    /**
     * px 转 dp
     */
    public static int px2dip(float pxValue) {
        return (int) (pxValue / getDisplayMetrics().density + 0.5f);
    }
}
