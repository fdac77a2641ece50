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
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoActivityTest {

    private static Bitmap white(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        return b;
    }

    private static EditPhotoActivity start(String url) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), EditPhotoActivity.class)
                .putExtra("imageUrl", url).putExtra("thumbnailSize", 80);
        return Robolectric.buildActivity(EditPhotoActivity.class, in).setup().get();
    }

    private static View view(Activity a, String id) {
        return a.findViewById(ResourceUtils.id(a, id));
    }

    /** A horizontal finger stroke at height y, with a frame drawn after each event as on screen. */
    private static void stroke(View tuya, float y) {
        Canvas screen = new Canvas(Bitmap.createBitmap(tuya.getWidth(), tuya.getHeight(), Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            tuya.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 20 + 80 * i, y, 0));
            tuya.draw(screen);
        }
    }

    @Test
    public void drawUndoDrawAgainAndSave() throws Exception {
        File src = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(src)) {
            white(200, 200).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EditPhotoActivity a = start(src.getPath());
        View tuya = view(a, "tuya");
        assertEquals(200, tuya.getWidth());

        stroke(tuya, 40);                       // red
        view(a, "cancel").performClick();       // undoes it
        view(a, "blue").performClick();
        stroke(tuya, 150);                      // blue
        view(a, "save").performClick();

        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(80, result.getIntExtra("thumbnailSize", 0));
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(result.getStringExtra("graffitiImageUrl"))) {
            saved = BitmapFactory.decodeStream(in);
        }
        assertEquals(200, saved.getWidth());
        assertEquals(Color.BLUE, saved.getPixel(100, 150));
        assertEquals(Color.WHITE, saved.getPixel(100, 40));  // the undone stroke is gone
        assertEquals(Color.WHITE, saved.getPixel(100, 100));
        assertTrue(a.isFinishing());
    }

    @Test
    public void remoteImageLoadsWithProgressBar() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        white(120, 90).compress(Bitmap.CompressFormat.PNG, 100, png);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", ex -> {
            try {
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
            assertTrue(bar.getProgress() > 0);

            release.countDown();
            for (int i = 0; i < 500 && bar.getVisibility() == View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(View.GONE, bar.getVisibility());
            assertEquals(100, bar.getProgress());
            shadowOf(Looper.getMainLooper()).idle();  // the layout pass that sizes the view to the picture
            assertEquals(120, view(a, "tuya").getMeasuredWidth());
        } finally {
            server.stop(0);
        }
    }
}
