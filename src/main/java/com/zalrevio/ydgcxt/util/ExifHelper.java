/*
 * Maps an image file's EXIF orientation tag to the clockwise rotation needed to show it upright.
 * Only the three pure rotation values are recognized; a missing tag and mirrored orientations give
 * 0. Reading the file can throw IOException, which goes to the caller.
 */
package com.zalrevio.ydgcxt.util;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * EXIF 信息
 */
public class ExifHelper {

    /**
     * 图片文件按 EXIF 方向需要旋转的角度：0、90、180 或 270
     */
    public static int getOrientation(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
