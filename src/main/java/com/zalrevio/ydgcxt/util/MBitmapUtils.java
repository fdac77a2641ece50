/*
 * Decodes image files in two passes: the first reads only the bounds, and the second decodes with
 * a power-of-two sample size chosen to fit MyAppUtil.imageSize. Bitmaps are written back to disk
 * in a format picked from the file extension.
 */
package com.zalrevio.ydgcxt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片文件的解码与保存
 */
public class MBitmapUtils {

    /**
     * 解码结果
     */
    public static class BitmapEntity {
        public Bitmap bitmap;
    }

    /**
     * 解码图片文件，按 2 的幂缩小到不超过 MyAppUtil.imageSize；isMutable 为 true 时得到可修改的 Bitmap
     */
    public static BitmapEntity decodeFileEntity(String path, boolean isMutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int maxWidth = MyAppUtil.imageSize.getWidth();
        int maxHeight = MyAppUtil.imageSize.getHeight();
        int sampleSize = 1;
        // Example: a 4000x3000 image with a 1080x1920 limit: 4000 and 2000 are still wider than
        // 1080, so the loop reaches 4, which gives 1000x750 and fits.
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inMutable = isMutable;
        BitmapEntity entity = new BitmapEntity();
        // decodeFile returns null for an unreadable file, in which case entity.bitmap is null.
        entity.bitmap = BitmapFactory.decodeFile(path, options);
        return entity;
    }

    /**
     * 保存 Bitmap 到文件：路径以 .png 结尾时存 PNG，否则存 JPEG（quality 为压缩质量）
     */
    public static boolean bitmapSaveToFile(Bitmap bitmap, String path, int quality) throws IOException {
        // Any other extension, including .webp, is written as JPEG; PNG is lossless and ignores
        // quality.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream out = new FileOutputStream(path);
        try {
            return bitmap.compress(format, quality, out);
        } finally {
            // The stream is closed even when compress throws.
            out.close();
        }
    }
}
