/*
 * Recycles a bitmap only when it is non-null and not yet recycled, so repeated calls are harmless.
 */
package com.zalrevio.core.util;

import android.graphics.Bitmap;

/**
 * Bitmap 工具
 */
public class MBitmapUtils {

    /**
     * 回收未回收的 bitmap
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
