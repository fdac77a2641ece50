/*
 * Posts each toast to the main looper, so background threads can show messages; the toast appears
 * after the current main-thread work finishes, even when called from the main thread.
 */
package com.zalrevio.ydgcxt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast：总在主线程显示，可从任意线程调用
 */
public class ToastUtil {

    public static void showToastDefault(final Context context, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
