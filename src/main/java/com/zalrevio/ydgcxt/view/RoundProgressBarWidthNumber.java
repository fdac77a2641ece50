/*
 * Draws a determinate progress bar as a ring: a full circle in the unreached color, an arc
 * sweeping clockwise from the top in proportion to progress/max, and the percentage as centred
 * text. Its size is a fixed 30dp radius plus the thicker stroke and padding, and the drawing is
 * centred in whatever space layout provides. Progress and max come from ProgressBar, so
 * setProgress and setMax drive the picture, and only the XML-inflation constructor exists.
 */
package com.zalrevio.ydgcxt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.zalrevio.ydgcxt.util.DensityUtils;

/**
 * 圆形进度条：画一个圆环，已完成部分按进度画成圆弧，中间显示百分比。
 * 在布局中声明；默认使用水平进度条的样式，因此是确定进度（0..max）的。
 */
public class RoundProgressBarWidthNumber extends ProgressBar {

    private final int radius = DensityUtils.dip2px(30);
    private final int reachedBarHeight = DensityUtils.dip2px(3);
    private final int unReachedBarHeight = DensityUtils.dip2px(2);
    private final int reachedColor = Color.parseColor("#FF2E7DF6");
    private final int unReachedColor = Color.parseColor("#FFD3D6DA");
    private final int textColor = Color.WHITE;
    private final Paint paint = new Paint();
    private final RectF arcRect = new RectF();

    public RoundProgressBarWidthNumber(Context context, AttributeSet attrs) {
        // Passing progressBarStyleHorizontal as the default style makes the bar determinate, with
        // a 0..max range.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        paint.setAntiAlias(true);
        paint.setDither(true);
        // The round cap gives the arc rounded ends.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextSize(DensityUtils.dip2px(14));
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int barHeight = Math.max(reachedBarHeight, unReachedBarHeight);
        // The stroke is centred on the radius, so half of it lies outside on each side, and adding
        // the full stroke covers both halves. Example at density 2 with no padding: radius 60px,
        // stroke 6px, width 126px.
        int width = radius * 2 + barHeight + getPaddingLeft() + getPaddingRight();
        int height = radius * 2 + barHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize respects exact or at-most limits from the parent, so the measured size can
        // be smaller or larger than the natural one.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // This is the centre of the padded content area, not of the whole view.
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        // 未完成部分：整圆
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(unReachedColor);
        paint.setStrokeWidth(unReachedBarHeight);
        canvas.drawCircle(cx, cy, radius, paint);

        // 已完成部分：从顶部顺时针的圆弧
        float sweepAngle = getMax() > 0 ? getProgress() * 360f / getMax() : 0;
        paint.setColor(reachedColor);
        paint.setStrokeWidth(reachedBarHeight);
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // A start angle of 0 points right and angles grow clockwise, so -90 starts the arc at the
        // top.
        canvas.drawArc(arcRect, -90, sweepAngle, false, paint);

        // 百分比文字
        String text = (getMax() > 0 ? getProgress() * 100 / getMax() : 0) + "%";
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        float textWidth = paint.measureText(text);
        // ascent is negative, so this value is minus half the glyph height; subtracting it moves
        // the baseline down so the text is vertically centred on cy.
        float textHeight = (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, cx - textWidth / 2, cy - textHeight, paint);
    }
}
