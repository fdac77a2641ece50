/*
 * Holds one static camera session: init creates the instance, and get returns null until init has
 * run. Callers open the back camera onto a surface, start the preview, and then ask for one
 * preview frame at a time. Each frame goes to a Handler as a message that carries the preview size
 * recorded at open. The camera and previewing fields are shared and read and written only inside
 * synchronized methods. stopPreview and closeDriver undo the steps in reverse order.
 */
package com.zalrevio.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * 相机管理：打开后置相机，把预览输出到 SurfaceView，并按需取一帧预览数据交给解码线程
 */
public final class CameraManager {

    /**
     * Null until init is called. Any later init call keeps this instance, so the first context
     * passed in is the one used.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private boolean previewing;
    private int previewWidth;
    private int previewHeight;

    private CameraManager(Context context) {
        this.context = context;
    }

    /**
     * 初始化单例，ScanActivity 传入 Application
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * 打开后置相机并把预览输出到给定的 surface；在非 UI 线程调用
     *
     * @throws IOException 没有后置相机或 surface 不可用
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // If a camera is already open this call does nothing, so the new holder is not bound.
        if (camera == null) {
            // It takes the first back-facing camera in index order, and -1 means none was found.
            int cameraId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            if (cameraId < 0) {
                throw new IOException("no back-facing camera");
            }
            Camera theCamera = Camera.open(cameraId);
            try {
                theCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                theCamera.release();
                throw e;
            }
            // 预览方向跟随屏幕方向
            int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                    : rotation == Surface.ROTATION_270 ? 270 : 0;
            // Adding 360 keeps the value non-negative. For a sensor at 90 degrees, a screen at
            // ROTATION_0 gives 90, and ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
            theCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);

            Camera.Parameters parameters = theCamera.getParameters();
            // Continuous focus is set only when the device lists it; otherwise the default focus
            // mode stays.
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                theCamera.setParameters(parameters);
            }
            // The size is read back after the parameters are applied, and it is used as arg1 and
            // arg2 of every frame message.
            Camera.Size size = theCamera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            // The field is assigned only after every setup step has succeeded.
            camera = theCamera;
        }
    }

    /**
     * 释放相机
     */
    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // The flag is reset so that startPreview works again after a reopen.
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // A pending one-shot callback is cleared so that no frame is delivered after the
            // preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * 取下一帧预览数据，发给 handler：what 为 message，arg1/arg2 为宽高，obj 为 YUV 数据
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int message) {
        // When the camera is closed or the preview is stopped, the request is dropped and no
        // message is ever sent.
        if (camera != null && previewing) {
            final int width = previewWidth;
            final int height = previewHeight;
            // It is a one-shot callback, so each request yields at most one frame, and a new
            // request replaces any pending one.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(message, width, height, data).sendToTarget();
                }
            });
        }
    }
}
