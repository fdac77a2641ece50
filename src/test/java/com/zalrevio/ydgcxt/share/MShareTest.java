/*
 * Runs MShare actions through BridgeTestSupport, which drives the Cordova bridge of a fresh
 * MainActivity under Robolectric. Each share test first calls with the target package absent, then
 * installs it with MPayTest.install and follows the intent the plug-in starts. shareToQQ is
 * answered only after the main activity receives an activity result. The two other share actions
 * are answered only after WXEntryActivity is created and destroyed with the intent the plug-in
 * started.
 */
package com.zalrevio.ydgcxt.share;

import static com.zalrevio.ydgcxt.plugin.MPayTest.code;
import static com.zalrevio.ydgcxt.plugin.MPayTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalrevio.ydgcxt.wxapi.WXEntryActivity;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport.Answer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * MShare through the bridge; QQ answers by activity result, WeChat through WXEntryActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MShareTest {

    /**
     * One share object in a JSON array, the bridge's argument form; its url is expected back as
     * the targetUrl extra.
     */
    private static final String ARGS = "[{\"url\":\"http://127.0.0.1/a\",\"title\":\"T\",\"description\":\"D\"}]";

    private BridgeTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new BridgeTestSupport();
        // Every test begins with both keys registered, and fails here if regist is not answered
        // OK.
        assertTrue(app.call("MShare", "regist", "[[\"qq-key\",\"wx-key\"]]").ok);
    }

    @Test
    public void shareToQQAnswersQQsResult() throws Exception {
        // Without the package installed, the first answer comes at once, as an error with code -4.
        Answer a = app.call("MShare", "shareToQQ", ARGS);
        assertFalse(a.ok);
        assertEquals(-4, code(a));

        install("com.tencent.mobileqq");
        // exec rather than call, because no answer exists yet; collect runs the main looper so the
        // started activity is recorded.
        String id = app.exec("MShare", "shareToQQ", ARGS);
        app.collect();
        ShadowActivity main = shadowOf(app.activity);
        ShadowActivity.IntentForResult toQQ = main.getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", toQQ.intent.getPackage());
        assertEquals("http://127.0.0.1/a", toQQ.intent.getStringExtra("targetUrl"));
        // Feeding RESULT_OK back to the main activity is what makes the plug-in answer; next then
        // waits up to 5 seconds.
        main.receiveResult(toQQ.intent, Activity.RESULT_OK, new Intent());
        a = app.next(id, 5000);
        assertTrue(a.ok);
        assertEquals(0, code(a));
    }

    @Test
    public void wechatSharesAnswerThroughWXEntryActivity() throws Exception {
        Answer a = app.call("MShare", "shareToWechatFriends", ARGS);
        assertEquals(-4, code(a));

        install("com.tencent.mm");
        for (String action : new String[]{"shareToWechatMoments", "shareToWechatFriends"}) {
            String id = app.exec("MShare", action, ARGS);
            app.collect();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent of its own action.
            Intent fromWechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.zalrevio.ydgcxtlcbeta.wxapi.WXEntryActivity", fromWechat.getComponent().getClassName());
            // Creating and destroying WXEntryActivity with the plug-in's intent is what produces
            // the answer, an error with code -2.
            Robolectric.buildActivity(WXEntryActivity.class, fromWechat).create().destroy();
            a = app.next(id, 5000);
            assertFalse(a.ok);
            assertEquals(-2, code(a));
        }
    }

    @Test
    public void openByBrowserOpensTheUrlOrRefusesAnEmptyOne() throws Exception {
        Answer a = app.call("MShare", "openByBrowser", "[{\"url\":\"http://127.0.0.1/a\"}]");
        assertEquals(0, code(a));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/a"), view.getData());

        // An empty url is refused with code -1.
        a = app.call("MShare", "openByBrowser", "[{\"url\":\"\"}]");
        assertFalse(a.ok);
        assertEquals(-1, code(a));
    }
}
