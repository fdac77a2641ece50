/*
 * Draws one line of watermark text onto a bitmap in place. The text size is derived from the image
 * size, and one of nine positions is picked from the two orientation strings. An optional
 * background rectangle is painted under the text before it is drawn.
 */
package com.zalrevio.core.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

/**
 * 在图片上画水印文字
 */
public class DrawWaterMarkUtils {

    /**
     * 把水印文字画到 target 上（target 须可修改），返回 target。
     *
     * @param text                 水印文字，为空时不画
     * @param textVerticalOrient   top / center / bottom（默认）
     * @param textColor            文字颜色，如 "#FFFFFF"，为空时白色
     * @param textHorizontalOrient left / center / right（默认）
     * @param textBackground       文字背景色，为空时不画背景
     * @param target               目标图片
     */
    public static Bitmap draw(String text, String textVerticalOrient, String textColor, String textHorizontalOrient,
                              String textBackground, Bitmap target) {
        if (TextUtils.isEmpty(text)) {
            return target;
        }
        int width = target.getWidth();
        int height = target.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The text size follows the picture: 1/20 of its shorter side, at least 12 px.
        paint.setTextSize(Math.max(12f, Math.min(width, height) / 20f));
        // An unparsable colour string makes Color.parseColor throw IllegalArgumentException.
        paint.setColor(TextUtils.isEmpty(textColor) ? Color.WHITE : Color.parseColor(textColor));
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textWidth = paint.measureText(text);
        float textHeight = fm.descent - fm.ascent;
        // The margin is half the text size. For a 1080×1920 image the size is 54 px and the margin
        // 27 px, so the default bottom-right text starts at x = 1080 − 27 − textWidth.
        float margin = paint.getTextSize() / 2;

        float left;
        if ("left".equals(textHorizontalOrient)) {
            left = margin;
        } else if ("center".equals(textHorizontalOrient)) {
            left = (width - textWidth) / 2;
        } else {
            left = width - margin - textWidth;
        }
        float top;
        if ("top".equals(textVerticalOrient)) {
            top = margin;
        } else if ("center".equals(textVerticalOrient)) {
            top = (height - textHeight) / 2;
        } else {
            top = height - margin - textHeight;
        }

        Canvas canvas = new Canvas(target);
        if (!TextUtils.isEmpty(textBackground)) {
            Paint bgPaint = new Paint();
            bgPaint.setColor(Color.parseColor(textBackground));
            float padding = margin / 2;
            // The background pads the text box by a quarter of the text size on every side.
            canvas.drawRect(left - padding, top - padding, left + textWidth + padding, top + textHeight + padding, bgPaint);
        }
        // drawText takes the baseline; ascent is negative, so top − ascent puts the top of the
        // text line at top.
        canvas.drawText(text, left, top - fm.ascent, paint);
        return target;
    }
}
