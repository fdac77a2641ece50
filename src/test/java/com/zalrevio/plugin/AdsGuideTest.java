/*
 * Robolectric tests for the ad and guide flow. setUp writes a small PNG to files/ads/ad.png.
 * startSavedAd stores the ad preferences, takes the AdsActivity intent started by a new bridge
 * host, and builds that activity. Time is advanced with tick, and started drains the intents an
 * activity has launched. The tests check that saving an ad path accepts only existing relative
 * paths, that a countdown ends in the guide, that a skip click broadcasts event 103, and that
 * finishing the guide stops later ads from opening it again.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageDecoder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.guide.GuideActivity;
import com.zalrevio.plugin.view.AdsActivity;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport.Answer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * MAds through the bridge, the saved ad at the start, AdsActivity's countdown and skip, GuideActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsGuideTest.FdImageDecoderShadow.class)
public class AdsGuideTest {

    /** Robolectric's legacy ImageDecoder cannot read the file descriptor ImageView.setImageURI(file) decodes from. */
    @Implements(ImageDecoder.class)
    public static class FdImageDecoderShadow extends ShadowImageDecoder {
        /**
         * The file-descriptor decode path is rerouted to the stream path by wrapping the
         * descriptor in a FileInputStream with a 4096-byte buffer.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
                throws IOException {
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
        }
    }

    private Context ctx;
    private File ad;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The relative form of this file, "ads/ad.png", is the value the tests store and pass to
        // the plug-in.
        ad = new File(ctx.getFilesDir(), "ads/ad.png");
        ad.getParentFile().mkdirs();
        Files.write(ad.toPath(), Base64.getDecoder().decode(  // a 1x1 PNG
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
    }

    /** Starts AdsActivity (launch model 1) as the app start does with a saved ad. */
    private AdsActivity startSavedAd(String opt) throws Exception {
        // Both preferences are written before the bridge host is created, because the host checks
        // for a saved ad when it is created.
        PrefsUtils.putString(ctx, "ads_path", "ads/ad.png");
        PrefsUtils.putString(ctx, "ads_opt", opt);
        Intent started = started(new BridgeTestSupport().activity, AdsActivity.class);
        // Launch model 1 is the start-up case, and the intent carries the absolute path of the
        // relative value stored above.
        assertEquals(1, started.getIntExtra("launchModel", 0));
        assertEquals(ad.getAbsolutePath(), started.getStringExtra("ads_path"));
        return Robolectric.buildActivity(AdsActivity.class, started).setup().get();
    }

    /** The activity of that class the given one started, or null. */
    private static Intent started(Activity a, Class<?> c) {
        // Each call to getNextStartedActivity consumes one intent. Intents for other classes are
        // skipped and lost, and null means none matched.
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && (i.getComponent() == null || !c.getName().equals(i.getComponent().getClassName())));
        return i;
    }

    private static void tick(int seconds) {
        // The main looper clock moves forward and runs the delayed tasks that fall due, such as
        // the once-a-second countdown steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void savePathAndOpenAdPageThroughTheBridge() throws Exception {
        BridgeTestSupport app = new BridgeTestSupport();
        // An absolute path and a relative path to a missing file are both refused with the same
        // error text. Only an existing relative path is stored.
        assertTrue(app.call("MAds", "savePath", "[\"" + ad.getAbsolutePath() + "\",{}]").payload.contains("路径不合法"));
        assertTrue(app.call("MAds", "savePath", "[\"ads/none.png\",{}]").payload.contains("路径不合法"));
        assertTrue(app.call("MAds", "savePath", "[\"ads/ad.png\",{\"duration\":2000}]").ok);
        assertEquals("ads/ad.png", PrefsUtils.getString(ctx, "ads_path"));
        assertEquals("{\"duration\":2000}", PrefsUtils.getString(ctx, "ads_opt"));
        // An empty path clears both ads_path and ads_opt.
        assertTrue(app.call("MAds", "savePath", "[\"\"]").ok);
        assertNull(PrefsUtils.getString(ctx, "ads_path"));
        assertNull(PrefsUtils.getString(ctx, "ads_opt"));

        assertFalse(app.call("MAds", "openAdPage", "[\"ads/none.png\"]").ok);
        app.exec("MAds", "openAdPage", "[\"ads/ad.png\",{\"duration\":1000}]");
        app.collect();
        Intent started = started(app.activity, AdsActivity.class);
        // Launch model 2 is the page opened through the bridge, and the option JSON is passed
        // through unchanged in ads_opt.
        assertEquals(2, started.getIntExtra("launchModel", 0));
        assertEquals(ad.getAbsolutePath(), started.getStringExtra("ads_path"));
        assertEquals("{\"duration\":1000}", started.getStringExtra("ads_opt"));
    }

    @Test
    public void savedAdCountsDownThenOpensTheGuide() throws Exception {
        // A duration of 2000 ms shows "2" and then "1", and the ad finishes on the second tick.
        AdsActivity ads = startSavedAd("{\"duration\":2000,\"showDuration\":true}");
        TextView skip = ads.findViewById(ResourceUtils.id(ads, "tv_skip"));
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals("2", skip.getText().toString());
        tick(1);
        assertEquals("1", skip.getText().toString());
        assertFalse(ads.isFinishing());
        tick(1);
        assertTrue(ads.isFinishing());
        assertNotNull(started(ads, GuideActivity.class));
    }

    @Test
    public void skipClickSendsTheSkipEventAndEndsTheAd() throws Exception {
        // A local broadcast receiver collects the ad events in this list.
        final List<Intent> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("com.zalrevio.plugin.action.ads"));
        AdsActivity ads = startSavedAd("{\"duration\":5000,\"skippable\":true,\"params\":\"p1\"}");
        TextView skip = ads.findViewById(ResourceUtils.id(ads, "tv_skip"));
        // This option has skippable set and no showDuration, so the label is the skip text with a
        // trailing space and no countdown.
        assertEquals("跳过 ", skip.getText().toString());
        skip.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        // Event code 103 marks a skip, and the params value from the options is echoed back in the
        // event.
        assertEquals(103, events.get(0).getIntExtra("ads_event", 0));
        assertEquals("p1", events.get(0).getStringExtra("params"));
        assertTrue(ads.isFinishing());
        assertNotNull(started(ads, GuideActivity.class));
    }

    @Test
    public void guideShowsTheButtonOnTheLastPageAndOnlyOnce() throws Exception {
        Intent intent = new Intent("com.zalrevio.plugin.action.guide").setClass(ctx, GuideActivity.class);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        ViewPager pager = guide.findViewById(ResourceUtils.id(guide, "viewPager"));
        View button = guide.findViewById(ResourceUtils.id(guide, "tasteBtn"));
        // There are two pages, and the button stays hidden until the last one is shown.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.GONE, button.getVisibility());
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());

        // The bundled guide version is now stored: the next ad ends without the guide.
        AdsActivity ads = startSavedAd("{\"duration\":1000}");
        tick(1);
        assertTrue(ads.isFinishing());
        // Null means no GuideActivity intent was found among those the ad started.
        assertNull(started(ads, GuideActivity.class));
    }
}
