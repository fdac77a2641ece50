/*
 * Robolectric tests of the graffiti photo editor under legacy graphics. One loads a local PNG and
 * draws a red stroke, undoes it, draws a blue one and saves. It then decodes the saved file to
 * check pixels. The other serves a PNG from a local HTTP server whose handler waits on a latch, so
 * the progress bar can be checked before and after the image arrives. PaintingCanvas makes legacy
 * canvases write real pixels, which is what the pixel assertions read. start passes the imageUrl
 * and thumbnailSize extras, and stroke replays touches while drawing a frame after each one.
 */
package com.zalrevio.ydgcxt.graffiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxt.view.RoundProgressBarWidthNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // native graphics has no Linux Arm build
@Config(shadows = EditPhotoActivityTest.PaintingCanvas.class)
public class EditPhotoActivityTest {

    /** Legacy canvases only record drawing; this one also paints a path's bounds (a straight stroke) and copies bitmaps into its bitmap. */
    @Implements(Canvas.class)
    public static class PaintingCanvas extends ShadowLegacyCanvas {
        /**
         * Copies pixel by pixel at (left, top) truncated to ints, with no scaling; the paint
         * affects only what the parent shadow records.
         */
        @Implementation
        protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            super.drawBitmap(bitmap, left, top, paint);
            // The bitmap the canvas was built on is private to the legacy shadow, so it is read by
            // reflection.
            Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    target.setPixel((int) left + x, (int) top + y, bitmap.getPixel(x, y));
                }
            }
        }

        /**
         * Fills the whole bounding rectangle in the paint colour and ignores stroke width; for
         * touches at x 10, 50, 90 and y 40, bounds 10..90 × 40..40 paint one row of 81 pixels.
         */
        @Implementation
        protected void drawPath(Path path, Paint paint) {
            super.drawPath(path, paint);
            Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
            RectF r = new RectF();
            path.computeBounds(r, true);
            // A canvas without a target bitmap skips painting but still records the path; both
            // loop bounds are inclusive.
            for (int x = (int) r.left; target != null && x <= r.right; x++) {
                for (int y = (int) r.top; y <= r.bottom; y++) {
                    target.setPixel(x, y, paint.getColor());
                }
            }
        }
    }

    private static Bitmap white(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        return b;
    }

    /**
     * setup runs create, start and resume; 80 is checked later to come back unchanged in the
     * result.
     */
    private static EditPhotoActivity start(String url) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), EditPhotoActivity.class)
                .putExtra("imageUrl", url).putExtra("thumbnailSize", 80);
        return Robolectric.buildActivity(EditPhotoActivity.class, in).setup().get();
    }

    private static View view(Activity a, String id) {
        return a.findViewById(ResourceUtils.id(a, id));
    }

    /** A horizontal finger stroke at height y, with a frame drawn after each event as on screen; gives the last frame. */
    private static Bitmap stroke(View tuya, float y) {
        // The frame is sized like the view, so pixel coordinates match touch coordinates.
        Bitmap frame = Bitmap.createBitmap(tuya.getWidth(), tuya.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas screen = new Canvas(frame);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // x steps 10, 50, 90 for down, move and up, all at the same height y and the same
            // time.
            tuya.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 10 + 40 * i, y, 0));
            // Drawing after every event mirrors the screen redrawing, so the frame left by the
            // last draw is what is returned.
            tuya.draw(screen);
        }
        return frame;
    }

    @Test
    public void drawUndoDrawAgainAndSave() throws Exception {
        // 300 × 460 white PNG in the app files directory, read back by path.
        File src = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(src)) {
            white(300, 460).compress(Bitmap.CompressFormat.PNG, 100, out); // taller than the view: shown scaled
        }
        EditPhotoActivity a = start(src.getPath());
        View tuya = view(a, "tuya");

        assertEquals(Color.RED, stroke(tuya, 40).getPixel(50, 40)); // red, shown as the finger lifts
        view(a, "cancel").performClick();       // undoes it
        // Switches the pen colour for the next stroke.
        view(a, "blue").performClick();
        stroke(tuya, 150);                      // blue
        view(a, "save").performClick();

        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // thumbnailSize goes back unchanged in the result.
        assertEquals(80, result.getIntExtra("thumbnailSize", 0));
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(result.getStringExtra("graffitiImageUrl"))) {
            saved = BitmapFactory.decodeStream(in);
        }
        // The saved image takes the view's width, not the source's 300.
        assertEquals(tuya.getWidth(), saved.getWidth());
        assertEquals(Color.BLUE, saved.getPixel(50, 150));
        // Compared with an untouched pixel instead of a fixed colour, since the background shown
        // after scaling isn't asserted.
        assertEquals(saved.getPixel(50, 100), saved.getPixel(50, 40)); // the undone stroke is gone
        assertTrue(a.isFinishing());
    }

    @Test
    public void remoteImageLoadsWithProgressBar() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        white(120, 90).compress(Bitmap.CompressFormat.PNG, 100, png);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; backlog 0 leaves the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", ex -> {
            try {
                // Holds the response for up to 10 s until released, so the loading state can be
                // asserted; on timeout it answers anyway.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            EditPhotoActivity a = start("http://127.0.0.1:" + server.getAddress().getPort() + "/p.png");
            RoundProgressBarWidthNumber bar = (RoundProgressBarWidthNumber) view(a, "loading");
            assertEquals(View.VISIBLE, bar.getVisibility());
            // Some progress is already shown before any byte has been sent.
            assertTrue(bar.getProgress() > 0);

            release.countDown();
            // Up to 500 rounds of idling plus 10 ms sleeps until the bar leaves VISIBLE.
            for (int i = 0; i < 500 && bar.getVisibility() == View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(View.GONE, bar.getVisibility());
            assertEquals(100, bar.getProgress());
            shadowOf(Looper.getMainLooper()).idle();  // the layout pass that sizes the view to the picture
            // The view measures to the picture's 120-pixel width.
            assertEquals(120, view(a, "tuya").getMeasuredWidth());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
