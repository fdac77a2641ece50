/*
 * Drives the scan loop between the thread that builds this handler and a separate decode thread.
 * The camera sends a frame to decodeHandler as DECODE. decode runs on the decode thread and posts
 * DECODE_SUCCEEDED or DECODE_FAILED back to this handler. A failure requests the next frame, and a
 * success hands the result and a thumbnail to the activity without requesting another frame.
 * CameraManager must already be initialised and opened before construction, because the
 * constructor starts the preview. quitSynchronously stops the loop.
 */
package com.zalrevio.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zalrevio.zxing.ScanActivity;
import com.zalrevio.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫描页的消息处理：开启预览，把预览帧交给解码线程，解出结果后交给 ScanActivity.handleDecode，
 * 解不出则再取下一帧
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * DECODE is handled by decodeHandler, and the other two codes are handled by this handler.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    private static final String BARCODE_BITMAP = "barcode_bitmap";

    private final ScanActivity activity;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    /**
     * Used only on the decode thread, and reset after every frame.
     */
    private final MultiFormatReader multiFormatReader;

    /**
     * @param decodeFormats 支持的格式，null 为全部
     * @param characterSet  字符集，null 为默认
     */
    public CaptureActivityHandler(ScanActivity activity, Vector<BarcodeFormat> decodeFormats,
                                  String characterSet) {
        this.activity = activity;
        multiFormatReader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // With no POSSIBLE_FORMATS hint the reader tries every format it supports.
        if (decodeFormats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        multiFormatReader.setHints(hints);

        // 解码在单独的线程进行
        decodeThread = new HandlerThread("decode");
        // The thread is started first so that getLooper has a looper to return.
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages with any other what value are ignored.
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };

        // The preview must be running before the request, because requestPreviewFrame does nothing
        // when the preview is stopped.
        CameraManager.get().startPreview();
        CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        activity.drawViewfinder();
    }

    /**
     * 在解码线程中解一帧 YUV 预览数据
     */
    private void decode(byte[] data, int width, int height) {
        // The crop is the whole frame from (0,0) at full width and height, not just the viewfinder
        // square, and false means the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
        Result rawResult = null;
        try {
            rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // 本帧没有可识别的码
        } finally {
            // The reset sits in finally so that reader state is cleared whether the frame decoded
            // or threw.
            multiFormatReader.reset();
        }
        if (rawResult != null) {
            // The message targets this handler, so the result is handled on this handler's thread
            // and not on the decode thread.
            Message message = Message.obtain(this, DECODE_SUCCEEDED, rawResult);
            Bundle bundle = new Bundle();
            // The stride passed is the thumbnail width, because the pixels are packed row by row.
            bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(), 0,
                    source.getThumbnailWidth(), source.getThumbnailWidth(), source.getThumbnailHeight(),
                    Bitmap.Config.ARGB_8888));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(this, DECODE_FAILED).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == DECODE_SUCCEEDED) {
            Bitmap barcode = message.getData().getParcelable(BARCODE_BITMAP);
            // No new frame is requested here, so decoding stops after the first result.
            activity.handleDecode((Result) message.obj, barcode);
        } else if (message.what == DECODE_FAILED) {
            // 未识别，取下一帧继续
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    /**
     * 停止预览和解码，等解码线程结束
     */
    public void quitSynchronously() {
        // Stopping the preview clears the pending frame callback, so no new DECODE message
        // arrives.
        CameraManager.get().stopPreview();
        // quit drops messages still queued for the decode thread, and the join waits at most 500
        // ms for a decode already running.
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Results posted before the thread stopped are removed so they are never handled after
        // shutdown.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
