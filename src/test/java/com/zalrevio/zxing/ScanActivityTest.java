/*
 * Drives ScanActivity under Robolectric with ShadowCamera and a fake preview surface. start builds
 * the activity with a scanMode extra, optionally registers a back camera, and fires surfaceCreated
 * as the system would. showQr renders a QR code into one NV21 preview frame, hands it to the
 * camera's preview callback and waits until the activity finishes. Mode 1 returns the text as the
 * activity result. Mode 0 opens a URL in the browser, and other text in QRSacnnerResultActivity.
 * Two more tests cover pausing before the camera opens and a device without a back camera, which
 * gets a dialog.
 */
package com.zalrevio.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.zxing.camera.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * The frame below must match this size, because the shadow camera reports it as the preview
     * size.
     */
    private static final int W = 640, H = 480; // ShadowCamera's preview size
    private ActivityController<ScanActivity> controller;

    @Before
    public void setUp() {
        // Any media source is given a 100 ms duration and no preparation delay, so a media player
        // the activity creates can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Each test decides for itself whether a back camera exists.
        ShadowCamera.clearCameraInfo();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy(); // closes the camera and the decode thread
        }
    }

    /** Starts the scan screen and lets the system report its preview surface. */
    private ScanActivity start(int mode, boolean backCamera) throws Exception {
        if (backCamera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // Camera id 0 faces back; without this, opening the camera fails, as the last test
            // relies on.
            ShadowCamera.addCameraInfo(0, info);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class).putExtra("scanMode", mode);
        controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        ScanActivity a = controller.get();
        SurfaceView view = a.findViewById(ResourceUtils.id(a, "preview_view"));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterated over a copy so a callback that changes the list while it runs does not break
        // the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
        }
        return a;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 500 tries of 10 ms, about 5 seconds, running the main looper each time so posted
        // messages are handled.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** Waits for the preview, then the camera delivers one NV21 frame showing a QR code of text. */
    private void showQr(ScanActivity a, String text) throws Exception {
        // A non-null handler means the preview has started and frames can be decoded.
        await(() -> a.getHandler() != null);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 holds W*H luma bytes followed by W*H/2 interleaved chroma bytes: 640*480*3/2 =
        // 460800.
        byte[] frame = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Centres the 300-pixel code: offsets (640-300)/2 = 170 and (480-300)/2 = 90, so
                // pixel (170,90) maps to module (0,0).
                int qx = x - (W - 300) / 2, qy = y - (H - 300) / 2;
                boolean dark = qx >= 0 && qy >= 0 && qx < 300 && qy < 300 && m.get(qx, qy);
                frame[y * W + x] = (byte) (dark ? 0 : 255);
            }
        }
        // A chroma value of 128 means no colour, so the frame is pure black on white.
        Arrays.fill(frame, W * H, frame.length, (byte) 128);
        // Reads the private camera field of the CameraManager instance to reach its shadow.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(frame);
        // A decoded result finishes the activity, so finishing is the sign the frame was read.
        await(a::isFinishing);
    }

    @Test
    public void mode1ReturnsText() throws Exception {
        ScanActivity a = start(1, true);
        showQr(a, "工单 42");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("工单 42", shadowOf(a).getResultIntent().getStringExtra("result"));
        // Mode 1 only sets the result; it starts no other activity.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void mode0OpensUrlInBrowser() throws Exception {
        ScanActivity a = start(0, true);
        showQr(a, "https://example.com/p?id=7");
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/p?id=7", browser.getDataString());
    }

    @Test
    public void mode0ShowsTextAndCopies() throws Exception {
        ScanActivity a = start(0, true);
        // Leading and trailing spaces are shown as scanned, but the copied text is trimmed.
        showQr(a, "  设备编号 A-17 ");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(QRSacnnerResultActivity.class.getName(), next.getComponent().getClassName());
        QRSacnnerResultActivity r = Robolectric.buildActivity(QRSacnnerResultActivity.class, next).setup().get();
        TextView content = r.findViewById(ResourceUtils.id(r, "string_content"));
        assertEquals("  设备编号 A-17 ", content.getText().toString());
        r.findViewById(ResourceUtils.id(r, "button_copy")).performClick();
        ClipboardManager cm = (ClipboardManager) r.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("设备编号 A-17", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void leavingBeforeTheCameraOpensReleasesItUntilResume() throws Exception {
        ScanActivity a;
        // Initialised first so CameraManager.get() returns the instance the test locks before the
        // activity exists.
        CameraManager.init(RuntimeEnvironment.getApplication());
        synchronized (CameraManager.get()) { // the camera thread opens it only after the pause
            a = start(1, true);
            controller.pause();
        }
        Handler opened = ReflectionHelpers.getField(a, "cameraOpenHandler");
        // Waits up to about 5 seconds for message 4097 to be queued on that handler.
        for (int i = 0; i < 500 && !opened.hasMessages(4097); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After the message is handled, the camera stays closed and no decode handler exists while
        // paused.
        assertNull(ReflectionHelpers.getField(CameraManager.get(), "camera"));
        assertNull(a.getHandler());
        // Resuming opens the camera again, and the decode handler appears.
        controller.resume();
        await(() -> a.getHandler() != null);
    }

    @Test
    public void cameraFailureShowsDialogAndCloses() throws Exception {
        ScanActivity a = start(1, false); // the device has no back camera
        int contentId = ResourceUtils.id(a, "content");
        // Waits for the dialog and for its content view, since the camera failure is reported
        // later, not during start.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(contentId) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        TextView content = d.findViewById(contentId);
        assertEquals(a.getString(ResourceUtils.string(a, "scan_camera_failed")), content.getText().toString());
        // Confirming the dialog finishes the activity with RESULT_CANCELED.
        d.findViewById(ResourceUtils.id(a, "btn_confirm")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
