/*
 * Exposes the app's package name, version name and version code, and holds the shared decode size
 * that MBitmapUtils uses as its limit. isBitmapFileExists checks Universal Image Loader's memory
 * cache under a key built from that same size, then checks its disk cache. If imageSize differs
 * from the size used when an image was loaded, the memory lookup misses.
 */
package com.zalrevio.ydgcxt.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalrevio.core.MApplication;

import java.io.File;

/**
 * 应用信息，以及加载图片的解码尺寸
 */
public class MyAppUtil {

    /**
     * 图片解码的最大尺寸：竖屏屏幕大小
     */
    public static ImageSize imageSize = new ImageSize(DensityUtils.screenWidth, DensityUtils.screenHeight);

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Looking up this app's own package should not fail; if it does, it is rethrown as
     * IllegalStateException.
     */
    private static PackageInfo getPackageInfo() {
        Context context = MApplication.getApplication();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    /**
     * 对应图片是否已在 Universal Image Loader 的内存缓存（按 imageSize 生成的键）或磁盘缓存中
     */
    public static boolean isBitmapFileExists(String url) {
        boolean result = false;
        String memoryCacheKey = MemoryCacheUtils.generateKey(url, imageSize);
        Bitmap bmp = ImageLoader.getInstance().getMemoryCache().get(memoryCacheKey);
        File imageFile = ImageLoader.getInstance().getDiskCache().get(url);

        // A recycled bitmap or a zero-length disk file counts as absent.
        if ((bmp != null && !bmp.isRecycled()) || (imageFile != null && imageFile.exists() && imageFile.length() > 0)) {
            result = true;
        }
        return result;
    }
}
