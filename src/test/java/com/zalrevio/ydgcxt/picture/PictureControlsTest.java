/*
 * Robolectric checks of two picture-picker views. The first shows PhotoItem's checkbox toggling
 * its PhotoModel only while the listener's canSelect returns true, reporting each accepted change.
 * The second shows PhotoPreview loading a local image file into its content ImageView and then
 * hiding its loading bar.
 */
package com.zalrevio.ydgcxt.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zalrevio.core.util.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PictureControlsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void photoItemChecksThroughItsCheckbox() {
        final List<Boolean> told = new ArrayList<>();
        // A one-element array lets the anonymous listener read a value the test changes between
        // clicks.
        final boolean[] canSelect = {false};
        PhotoItem item = new PhotoItem(context, new PhotoItem.onPhotoItemCheckedListener() {
            @Override
            public void onCheckedChanged(PhotoItem photoItem, PhotoModel photoModel, View buttonView, boolean isChecked) {
                told.add(isChecked);
            }

            @Override
            public boolean canSelect() {
                return canSelect[0];
            }
        });
        // The path need not exist; only the checked state is exercised.
        PhotoModel photo = new PhotoModel("/nowhere.jpg");
        item.setImageDrawable(photo);
        View cb = item.getCbPhoto();

        cb.performClick(); // no more room: stays unchecked, nobody told
        assertFalse(photo.isChecked());
        canSelect[0] = true;
        cb.performClick();
        // Once selecting is allowed, one click checks the model and selects the box.
        assertTrue(photo.isChecked());
        assertTrue(cb.isSelected());
        cb.performClick();
        assertFalse(photo.isChecked());
        assertFalse(cb.isSelected());
        // Exactly two reports, true then false; the refused first click adds none.
        assertEquals("[true, false]", told.toString());
    }

    @Test
    public void photoPreviewLoadsALocalImage() throws Exception {
        File f = new File(context.getCacheDir(), "preview.png");
        // ImageIO writes a real 40 × 30 PNG on the JVM, outside Android's graphics shadows.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        PhotoPreview preview = new PhotoPreview(context);
        preview.loadImage(new PhotoModel(f.getPath()));

        ImageView content = preview.findViewById(ResourceUtils.id(context, "iv_content_vpp"));
        // Loading ends off the test thread, so the main looper is idled every 20 ms for up to 10 s
        // until a bitmap drawable appears.
        long end = System.currentTimeMillis() + 10000;
        while (!(content.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(content.getDrawable() instanceof BitmapDrawable);
        // The loading bar is gone once the image is shown.
        assertEquals(View.GONE, preview.findViewById(ResourceUtils.id(context, "pb_loading_vpp")).getVisibility());
    }
}
