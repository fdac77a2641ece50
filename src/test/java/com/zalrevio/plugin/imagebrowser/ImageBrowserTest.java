/*
 * Robolectric tests for the image browser plug-in. open writes two 80×60 PNGs to the cache
 * directory and calls show on them starting at index 1 with the given options. It then builds
 * ImagePagerActivity from the started intent and returns the view of the fragment marked visible
 * once its image has loaded. waitFor polls for results that arrive from background work. The three
 * tests cover the toolbar title and save button, a tap that closes the page, and a long-press save
 * that must contain the red watermark background and trigger a media scan broadcast.
 */
package com.zalrevio.plugin.imagebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageBrowserTest {
    private BridgeTestSupport app;

    /** Opens the browser through the plug-in on two local pictures at index 1; returns the shown page. */
    private View open(String opt) throws Exception {
        app = new BridgeTestSupport();
        File dir = app.activity.getCacheDir();
        String paths = "";
        for (int i = 0; i < 2; i++) {
            File f = new File(dir, "p" + i + ".png");
            // A new TYPE_INT_RGB image is all zeros, so each picture is black.
            ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", f);
            // The paths are joined as a JSON string list, for example "a","b", with a comma only
            // before the second entry.
            paths += (i > 0 ? "," : "") + "\"" + f.getPath() + "\"";
        }
        // The arguments are the path array, the start index 1, and the option object, written with
        // unquoted keys.
        BridgeTestSupport.Answer a = app.call("MImageBrowser", "show", "[[" + paths + "],1," + opt + "]");
        assertTrue(String.valueOf(a), a.ok);
        // This assumes the pager is the first activity the host started.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        final ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        Fragment page = null;
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            // The last fragment with a visible hint wins, which should be the page at the start
            // index.
            if (f.getUserVisibleHint()) {
                page = f;
            }
        }
        final ImageView image = page.getView().findViewById(ResourceUtils.id(pager, "image"));
        // The image loads asynchronously, so the test waits until a BitmapDrawable is set.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        return page.getView();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // It polls for up to 10 s, idling the main looper and sleeping 20 ms between checks so
        // that background threads can post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // A single pointer at (10,10) with no meta state, timed at the current uptime.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void opensOnTheGivenImageAndToolbarSaves() throws Exception {
        View page = open("{toolbarParams:{}}");
        TextView title = page.findViewById(ResourceUtils.id(page.getContext(), "tv_title"));
        // The title is one-based, so index 1 of two pictures reads "2/2".
        assertEquals("2/2", title.getText().toString());

        View save = page.findViewById(ResourceUtils.id(page.getContext(), "tv_save"));
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        waitFor(() -> "已保存到系统相册".equals(ShadowToast.getTextOfLatestToast()));
        // The saved file is the first file in the first subdirectory under mysoft/<package> on
        // external storage, and it must not be empty.
        File dir = new File(Environment.getExternalStorageDirectory(), "mysoft/" + app.activity.getPackageName());
        assertTrue(dir.listFiles()[0].listFiles()[0].length() > 0);
    }

    @Test
    public void tapCloses() throws Exception {
        View image = open("{}").findViewById(ResourceUtils.id(app.activity, "image"));
        touch(image, MotionEvent.ACTION_DOWN);
        touch(image, MotionEvent.ACTION_UP);
        // Advancing one second lets any delayed tap handling run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((android.app.Activity) image.getContext()).isFinishing());
    }

    @Test
    public void longPressSavesWithWatermark() throws Exception {
        View image = open("{saveOnLongPress:true,waterPhotoOptions:{text:'W',textBackground:'#FF0000'}}")
                .findViewById(ResourceUtils.id(app.activity, "image"));
        touch(image, MotionEvent.ACTION_DOWN);
        // Holding the press for a second without an up event makes it a long press. The first item
        // of the AlertDialog that appears is then clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) { // the page's own, not the host's
                ((AlertDialog) d).getListView().performItemClick(null, 0, 0);
            }
        }

        waitFor(() -> "已保存到系统相册".equals(ShadowToast.getTextOfLatestToast()));
        File dir = new File(Environment.getExternalStorageDirectory(), "mysoft/" + app.activity.getPackageName());
        File saved = dir.listFiles()[0].listFiles()[0];
        // the watermark's red background is on the saved (black) picture
        BufferedImage img = ImageIO.read(saved);
        boolean red = false;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                int rgb = img.getRGB(x, y);
                // A pixel counts as red when its red channel exceeds both green and blue by more
                // than 60. Pure red gives 255 − 0 = 255, while the black source gives 0, so only
                // the watermark background passes.
                red |= (rgb >> 16 & 0xff) - Math.max(rgb >> 8 & 0xff, rgb & 0xff) > 60;
            }
        }
        assertTrue(red);
        // and the gallery was told
        Intent scan = null;
        // The last media-scanner broadcast is kept, and its data path must equal the saved file's
        // path.
        for (Intent i : shadowOf(app.activity.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) {
                scan = i;
            }
        }
        assertEquals(saved.getPath(), scan.getData().getPath());
    }
}
