/*
 * View helpers for growing a view's touch target through its parent's TouchDelegate, setting a
 * background and copying text to the system clipboard.
 */
package com.zalrevio.ydgcxt.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.TouchDelegate;
import android.view.View;

import com.zalrevio.core.MApplication;

/**
 * View 工具
 */
public class ViewUtil {

    /**
     * 扩大 view 的点击区域（单位 dp），通过父布局的 TouchDelegate
     */
    public static void enlargeClickRect(final View view, final int left, final int top, final int right, final int bottom) {
        // The parent must be a View, so the cast fails for a view whose parent is not one.
        final View parent = (View) view.getParent();
        // Posting defers the work until after layout, when getHitRect gives the view's real bounds
        // in parent coordinates; run immediately, it could read an empty rect.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.left -= DensityUtils.dip2px(left);
                rect.top -= DensityUtils.dip2px(top);
                rect.right += DensityUtils.dip2px(right);
                rect.bottom += DensityUtils.dip2px(bottom);
                // A parent holds only one TouchDelegate, so enlarging a second child of the same
                // parent replaces the first child's enlarged area.
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }

    /**
     * 四边各扩大 10dp
     */
    public static void enlargeClickRect(View view) {
        enlargeClickRect(view, 10, 10, 10, 10);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * 复制文本到剪贴板
     */
    public static void setClipText(String text) {
        ClipboardManager clipboard = (ClipboardManager) MApplication.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
