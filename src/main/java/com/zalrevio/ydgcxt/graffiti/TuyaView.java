/*
 * A drawing view that loads a photo, lets the user trace freehand strokes over it and writes the
 * result to a PNG. setTuyaImgUri decodes a local file at once, or fetches an http(s) address
 * through Universal Image Loader and decodes its disk-cache file, reporting progress through
 * OnBitMapLoading. Touches are ignored until an image is decoded. onMeasure builds the display
 * bitmap mBitmap from srcBitmap, scaled to fit and rotated by the EXIF orientation, and binds it
 * to mCanvas. Each touch gesture builds one Path; finished strokes are kept as DrawPath copies and
 * replayed into mBitmap on every draw, and undo drops the last one and rebuilds the bitmap.
 */
package com.zalrevio.ydgcxt.graffiti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalrevio.ydgcxt.util.ExifHelper;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.util.MBitmapUtils;
import com.zalrevio.ydgcxt.util.MyAppUtil;
import com.zalrevio.ydgcxt.util.StringUtils;
import com.zalrevio.ydgcxt.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TuyaView extends View {

    private static final String TAG = "TuyaView";
    /**
     * Minimum movement in pixels on either axis before a move extends the stroke; smaller jitters
     * are skipped.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private Bitmap srcBitmap;//原绘画的目标
    private Bitmap mBitmap;//加载前面涂鸦后的图片

    private int mBitmapOrientation;   //原图片方向信息，用于正常显示图片
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;// 画布的画笔
    private Paint mPaint;// 真实的画笔
    private float mX, mY;// 临时点坐标
    /**
     * Finished strokes in drawing order; undo removes from the end.
     */
    private List<DrawPath> savePaths = new ArrayList<DrawPath>();// 记录Path路径的对象
    private int color = COLOR_RED;
    protected static final int COLOR_RED = 0;
    protected static final int COLOR_BLUE = 1;
    private OnBitMapLoading onBitMapLoading;

    private boolean canTuya = false;//不可涂鸦
    private String saveImgLocalPath;//涂鸦完成后保存图片的绝对路径 可以供其他地方使用
    private String imgLocalDir;//图片本地路径的文件夹存放位置
    /**
     * Last measured spec sizes, which resetBitmap uses to fit the image.
     */
    private int viewHeight, viewWidth;

    public interface OnBitMapLoading {
        void onLoadStart(boolean isNeedShowProgress);

        void onLoadComplete(boolean isNeedShowProgress);

        void onLoadFail(boolean isNeedShowProgress);

        void onLoadCancel(boolean isNeedShowProgress);
    }

    public TuyaView(Context context) {
        super(context);
        init();
        initLocalPath(context);
    }

    public TuyaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initLocalPath(context);
    }

    public TuyaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        initLocalPath(context);
    }

    public void setOnBitMapLoading(OnBitMapLoading onBitMapLoading) {
        this.onBitMapLoading = onBitMapLoading;
    }

    /**
     * Saved images go to a graffiti folder under the app's private files directory, which is
     * created on construction if it is absent.
     */
    private void initLocalPath(Context context) {
        imgLocalDir = context.getApplicationContext().getFilesDir().getPath() + File.separator + "graffiti";
        File imageDir = new File(imgLocalDir);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
    }

    /**
     * 切换画笔的颜色
     */
    public void changePaintColor(int color) {
        this.color = color;
    }

    public void init() {
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = new Paint();
        //锯齿不显著(如果有的话)
        mPaint.setAntiAlias(true);
        //设置画笔风格
        mPaint.setStyle(Paint.Style.STROKE);
        //设置画笔拐弯的风格
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        //设置线端的风格
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        //设置线宽
        mPaint.setStrokeWidth(5);
        mPath = new Path();

        mCanvas = new Canvas();
    }

    /**
     * Local paths are decoded synchronously on the calling thread, with start and complete fired
     * around the decode and drawing enabled right away. Remote addresses load asynchronously with
     * disk caching, and canTuya stays false until the cached file is decoded.
     */
    public void setTuyaImgUri(String path) {
        boolean isNeedShowProgress = isNeedShowProgress(path);
        if (isLocalUri(path)) {//本地图片
            if (onBitMapLoading != null) {
                onBitMapLoading.onLoadStart(isNeedShowProgress);
            }
            decodeBitmap(path);
            if (onBitMapLoading != null) {
                onBitMapLoading.onLoadComplete(isNeedShowProgress);
            }
            canTuya = true;
        } else {
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheOnDisc(true)
                    .build();
            ImageLoader.getInstance().loadImage(path, MyAppUtil.imageSize, displayImageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (onBitMapLoading != null) {
                        onBitMapLoading.onLoadStart(isNeedShowProgress);
                    }
                    canTuya = false;
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (onBitMapLoading != null) {
                        onBitMapLoading.onLoadComplete(isNeedShowProgress);
                    }
                    // The image is decoded again from the disk-cache file rather than taken from
                    // loadedImage, because decodeBitmap also reads the EXIF orientation from a
                    // file path. If no cached file is found, drawing stays disabled even though
                    // complete was already reported.
                    File file = ImageLoader.getInstance().getDiskCache().get(imageUri);

                    if (file != null && file.exists() && file.length() > 0) {
                        decodeBitmap(file.getPath());
                        canTuya = true;
                        // requestLayout leads to onMeasure, which builds mBitmap from the new
                        // srcBitmap while mBitmap is still null.
                        requestLayout();
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (onBitMapLoading != null) {
                        onBitMapLoading.onLoadFail(isNeedShowProgress);
                    }
                    ToastUtil.showToastDefault(getContext(), "下载失败");
                    canTuya = false;
                    requestLayout();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (onBitMapLoading != null) {
                        onBitMapLoading.onLoadCancel(isNeedShowProgress);
                    }
                    canTuya = false;
                    requestLayout();
                }
            });

        }

    }

    //解码 得到Bitmap
    private void decodeBitmap(String path) {
        srcBitmap = MBitmapUtils.decodeFileEntity(path, true).bitmap;

        //设置图片方向
        try {
            long start = System.currentTimeMillis();
            // If the EXIF read fails, the orientation keeps its previous value, which is initially
            // 0 (no rotation).
            mBitmapOrientation = ExifHelper.getOrientation(path);
            LogUtil.i(TAG, "used time:" + (System.currentTimeMillis() - start) + " ms");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private boolean isLocalUri(String url) {
        return !StringUtils.getNoneNullString(url).startsWith("http://")
                && !StringUtils.getNoneNullString(url).startsWith("https://");
    }

    /**
     * Local images never show progress, because the local branch always returns false. Remote ones
     * show it only when MyAppUtil reports no existing file for the address.
     */
    private boolean isNeedShowProgress(String url) {
        boolean isLocalUri = isLocalUri(url);
        if (isLocalUri) {
            return !isLocalUri;
        }

        return !MyAppUtil.isBitmapFileExists(url);
    }

    /**
     * 获得保存到本地的图片路径 供外部使用
     */
    public String getSaveImageLocalPath() {
        return saveImgLocalPath;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The pen colour is applied at draw time, so a colour change also recolours the stroke in
        // progress at the next draw. Unknown values fall back to red.
        switch (color) {
            case COLOR_RED:
                mPaint.setColor(Color.RED);
                break;
            case COLOR_BLUE:
                mPaint.setColor(Color.BLUE);
                break;

            default:
                mPaint.setColor(Color.RED);
        }
        canvas.drawColor(Color.BLACK);
        // Replays every finished stroke into mBitmap through mCanvas on each draw, before the
        // bitmap is shown. After undo rebuilds a clean bitmap, the remaining strokes come back
        // this way.
        drawPaths(mCanvas);
        if (mBitmap != null) {

            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }
        // The stroke being drawn lives only in mPath and is painted straight onto the view canvas
        // until touch_up stores it.
        canvas.drawPath(mPath, mPaint);

    }

    private void drawPaths(Canvas canvas) {
        DrawPath dp;
        for (int i = 0; i < savePaths.size(); i++) {
            dp = savePaths.get(i);
            canvas.drawPath(dp.path, dp.paint);
        }
    }

    private void touch_start(float x, float y) {

        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * Smooths the stroke with quadratic curves that end at the midpoint of the old and new points.
     * From (10,10), a move to (12,13) is ignored, while a move to (15,10) adds a curve with
     * control point (10,10) ending at (12.5,10) and makes (15,10) the new anchor.
     */
    private void touch_move(float x, float y) {

        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);

            mX = x;
            mY = y;
        }

    }

    private void touch_up(float x, float y) {
        mPath.lineTo(x, y);

        // Copies both path and paint, because mPath is reset next and mPaint is recoloured on each
        // draw; without the copies every saved stroke would change along with them.
        DrawPath dp = new DrawPath(new Path(mPath), new Paint(mPaint));
        savePaths.add(dp);
        mPath.reset();


    }

    //处理图片的方向宽高 否则会导致图片在显示的时候倾斜一定角度
    private void resetBitmap() {
        // Scales down to fit the view but never up, then rotates. For a 2000x1500 image in a
        // 1080x1600 view, rateX is 0.54 and rateY about 1.07, so a rate of 0.54 gives 1080x810
        // before rotation. The fit is computed on the unrotated size.
        if (srcBitmap != null) {
            Matrix matrix = new Matrix();
            int w = srcBitmap.getWidth();
            int h = srcBitmap.getHeight();

            float rateX = ((float) viewWidth) / w;
            float rateY = ((float) viewHeight) / h;
            float rate = Math.min(rateX, rateY);//以小的比例为准
            if (rate > 1) {
                rate = 1;
            }

            matrix.postScale(rate, rate);
            matrix.postRotate(mBitmapOrientation);
            mBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

            LogUtil.i(TAG, "mBitmap.isMutable=" + mBitmap.isMutable() + ",srcBitmap.mutable:" + srcBitmap.isMutable());
            // All later strokes are rendered into this bitmap through mCanvas.
            mCanvas.setBitmap(mBitmap);
        }
    }


    /**
     * Removing the stroke from the list is not enough, because it is already drawn into mBitmap.
     * The bitmap is therefore rebuilt clean from srcBitmap, and the remaining strokes are replayed
     * at the next draw.
     */
    public void undo() {
        LogUtil.i(TAG, "undo");
        if (savePaths.size() > 0) {
            //撤销当前修改 取最后一位删除即可
            savePaths.remove(savePaths.size() - 1);

            if (mBitmap != null) {
                //回收原来的mBitmap
                mBitmap.recycle();
                resetBitmap();
                invalidate();
            }
        }
    }

    public boolean canUndo() {
        return savePaths.size() > 0;
    }

    /**
     * Clears every saved stroke and requests a redraw, without rebuilding mBitmap.
     */
    public void redo() {
        if (savePaths != null && savePaths.size() > 0) {
            savePaths.clear();
            invalidate();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true even while drawing is disabled, so the view consumes every gesture.
        if (canTuya) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up(x, y);
                    invalidate();
                    break;
            }
        }

        return true;
    }

    private class DrawPath {
        public Path path;
        public Paint paint;

        public DrawPath(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    /**
     * resetBitmap runs only while mBitmap is null, so the display bitmap is built once per load
     * and later size changes do not rescale it. The view then takes the bitmap's size, or the spec
     * sizes when no bitmap exists yet.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);

        if (mBitmap == null) {
            resetBitmap();
        }

        if (mBitmap != null) {
            setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
        } else {
            setMeasuredDimension(viewWidth, viewHeight);
        }
    }

    /**
     * 保存图片到本地
     */
    public void saveToSDCard() throws IOException {
        // Throws IOException when nothing has loaded yet, which the caller reports to the user.
        // Each save writes a new file named by the current time in milliseconds and records its
        // path for getSaveImageLocalPath.
        if (mBitmap == null)
            throw new IOException("no image loaded");
        saveImgLocalPath = imgLocalDir + File.separator + System.currentTimeMillis() + ".png";
        MBitmapUtils.bitmapSaveToFile(mBitmap, saveImgLocalPath, 80);
    }

    /**
     * 资源释放
     */
    public void release() {
        // Recycles and nulls both bitmaps, so the view cannot draw or save an image afterwards.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            srcBitmap.recycle();
            srcBitmap = null;
        }
    }
}
