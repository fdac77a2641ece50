package com.zalrevio.ydgcxt.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.zalrevio.core.MApplication;

import java.io.File;
import java.util.Locale;

/**
 * 用其他应用打开网址或文件；没有应用能打开时返回 false
 */
public class IntentUtil {

    public static boolean openBrowser(Context context, String url) {
        return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * 按扩展名的 MIME 类型打开文件，文件经 FileProvider（清单中的 applicationId.fileprovider）交给对方应用
     */
    public static boolean openFile(String path) {
        Context context = MApplication.getApplication();
        File file = new File(path);
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mimeType == null) {
            mimeType = "*/*";
        }
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths; that exception is not caught here.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // NEW_TASK is needed because the Application context used here is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(context, intent);
    }

    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtil.i(IntentUtil.class, e);
            return false;
        }
    }
}
