package com.zalrevio.core.util;

import android.text.TextUtils;

import com.zalrevio.core.MApplication;

import java.io.File;

/**
 * 文件工具: a path from the script that is not absolute is taken relative to the app's files directory.
 */
public class FileUtils {

    public static String getAbsolutePath(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("/")) {
            return path;
        }
        return new File(MApplication.getApplication().getFilesDir(), path).getAbsolutePath();
    }

    public static boolean isExistFile(String path) {
        return new File(path).exists();
    }
}
