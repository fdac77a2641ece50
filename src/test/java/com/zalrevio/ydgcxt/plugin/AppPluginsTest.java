/*
 * Robolectric tests of several app plugins. Each test gets a fresh BridgeTestSupport, then uses
 * exec to send a call and keep its id for later answers via next, or call to get an Answer. The
 * tests read ok, keep and payload from each Answer, with payload JSON carrying code or data.
 * waitFor polls, collecting bridge output between rounds, for effects that arrive later.
 * DebugWebViewShadow captures the WebView debugging switch so enableDebug can be checked. Some
 * state is static and outlives a test: Constant.isEnableHttps and the captured debugging flag.
 */
package com.zalrevio.ydgcxt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.webkit.WebView;

import com.zalrevio.ydgcxt.util.Constant;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport.Answer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.zip.ZipFile;

/**
 * MToast, MDeviceInfo, MAppUtil and MGrowingIo called through the bridge of the started app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppPluginsTest.DebugWebViewShadow.class)
public class AppPluginsTest {

    /** Records the remote-debugging switch, which the stock shadow ignores. */
    @Implements(WebView.class)
    public static class DebugWebViewShadow extends ShadowWebView {
        /**
         * Stays null until the switch is first called, and nothing resets it between tests.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    private BridgeTestSupport app;

    @Before
    public void setUp() throws Exception {
        // A new bridge app per test, so callbacks and started intents don't carry over.
        app = new BridgeTestSupport();
    }

    /**
     * Up to 250 × 20 ms = 5 s, collecting each round; the last check after the loop makes a
     * timeout fail.
     */
    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            app.collect();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void toastShowsTheContent() throws Exception {
        app.exec("MToast", "toast", "[{\"content\":\"hello\"}]");
        app.collect();
        // Collecting after exec lets the toast show without reading the answer.
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastWithEmptyContentAnswersMinusOne() throws Exception {
        // Empty content is refused with code -1.
        Answer a = app.call("MToast", "toast", "[{\"content\":\"\"}]");
        assertFalse(a.ok);
        assertEquals(-1, new JSONObject(a.payload).getInt("code"));
    }

    @Test
    public void deviceInfoAnswersDeviceAndApp() throws Exception {
        // A fixed ANDROID_ID makes the derived deviceId predictable.
        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Answer a = app.call("MDeviceInfo", "getDeviceInfo", "[]");
        JSONObject info = new JSONObject(a.payload);
        byte[] md5 = MessageDigest.getInstance("MD5").digest("a1b2c3".getBytes("UTF-8"));
        // deviceId is the MD5 of ANDROID_ID in lowercase hex; BigInteger(1, …) reads the digest as
        // positive and %032x keeps leading zeros, so it is always 32 characters.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), info.getString("deviceId"));
        assertEquals("com.zalrevio.ydgcxtlcbeta", info.getString("appId"));
        assertEquals("1.5.8", info.getString("appVersionName"));
        assertEquals(10508, info.getInt("appVersionCode"));
        // Two numbers joined by '*', e.g. 720*1280.
        assertTrue(info.getString("resolution").matches("\\d+\\*\\d+"));
    }

    @Test
    public void exportDbFileZipsDatabasesAndOffersThemToQq() throws Exception {
        File db = app.activity.getDatabasePath("probe.db");
        db.getParentFile().mkdirs();
        // An empty file is enough to appear as a database to export.
        new FileOutputStream(db).close();
        new File(db.getParentFile(), "probe-dir").mkdirs(); // a subfolder is left out
        // The archive name is expected exactly as spelled.
        final File zip = new File(app.activity.getExternalFilesDir(null), "dadabase.zip");

        app.exec("MAppUtil", "exportDbFile", "[]");
        // With no QQ activity registered, the zip is still written, then a toast says QQ must be
        // installed first.
        waitFor(() -> ShadowToast.showedToast("请先安装QQ，再导出数据"));
        try (ZipFile z = new ZipFile(zip)) {
            // Entries sit under a databases/ prefix.
            assertTrue(z.getEntry("databases/probe.db") != null);
        }

        // Registers a QQ activity that answers ACTION_SEND for any type, so the second export
        // finds a target.
        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new ActivityInfo();
        qq.activityInfo.packageName = "com.tencent.mobileqq";
        qq.activityInfo.name = "ShareActivity";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("*/*"), qq);
        // Empties the queue of starts for result, including the permission request made at start,
        // so the wait below sees only the share.
        while (shadowOf(app.activity).getNextStartedActivityForResult() != null) {
            // drop the start's permission request
        }
        app.exec("MAppUtil", "exportDbFile", "[]");
        waitFor(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
        // The started intent wraps the share intent in EXTRA_INTENT.
        Intent share = shadowOf(app.activity).getNextStartedActivityForResult().intent
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mobileqq", share.getPackage());
    }

    /**
     * Makes this package the only running process, with the given importance, for the plugin to
     * read when deciding between foreground and background.
     */
    private void setAppImportance(int importance) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
                app.activity.getPackageName(), 0, null);
        p.importance = importance;
        ActivityManager am = (ActivityManager) app.activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(p));
    }

    @Test
    public void frontBackSwitchAnswersEachReturnFromBackground() throws Exception {
        // The id is kept because this call answers more than once.
        String id = app.exec("MAppUtil", "listenFrontBackSwitch", "[]");
        for (int i = 0; i < 2; i++) {
            setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
            app.controller.pause().stop();
            setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            app.controller.restart().resume();
            Answer a = app.next(id, 2000);
            // keep marks the callback as staying open for further answers.
            assertTrue(a.keep);
            assertEquals("BackToFront", new JSONObject(a.payload).getString("message"));
        }
        // covered by another screen of the app: no answer
        app.controller.pause().stop();
        app.controller.restart().resume();
        // Importance stays foreground from the last round, so this stop and restart counts as
        // covered rather than backgrounded, and no answer comes within 200 ms.
        assertNull(app.next(id, 200));
    }

    @Test
    public void enableHttpsSetsTheSwitch() throws Exception {
        Answer a = app.call("MAppUtil", "enableHttps", "[{\"enable\":true}]");
        // The switch is a static field, shared with every later test.
        assertTrue(Constant.isEnableHttps);
        // data echoes the new setting.
        assertTrue(new JSONObject(a.payload).getBoolean("data"));
        a = app.call("MAppUtil", "enableHttps", "[{\"enable\":false}]");
        assertFalse(Constant.isEnableHttps);
        assertFalse(new JSONObject(a.payload).getBoolean("data"));
    }

    @Test
    public void enableDebugSwitchesRemoteDebugging() throws Exception {
        Answer a = app.call("MAppUtil", "enableDebug", "[{\"enable\":true}]");
        assertTrue(a.ok);
        // Compared as Boolean.TRUE because the field is null if the switch was never called.
        assertEquals(Boolean.TRUE, DebugWebViewShadow.debugging);
    }

    @Test
    public void sendMsgOpensSmsWithBody() throws Exception {
        app.exec("MAppUtil", "sendMsg", "[{\"to\":\"10086\",\"content\":\"hi\"}]");
        Intent sms = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number goes into an smsto uri and the text into the sms_body extra.
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
    }

    @Test
    public void trackRecordsTheEvent() throws Exception {
        Answer a = app.call("MGrowingIo", "track", "[\"pay_click\",{\"amount\":3}]");
        assertTrue(a.ok);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GrowingIO")) {
            // Any single log line under the GrowingIO tag carrying both the event id and the
            // compact JSON property is enough.
            logged |= item.msg.contains("pay_click") && item.msg.contains("\"amount\":3");
        }
        assertTrue(logged);
    }

    @Test
    public void trackWithoutEventIdAnswersError() throws Exception {
        // No event id is refused with code -1.
        Answer a = app.call("MGrowingIo", "track", "[]");
        assertFalse(a.ok);
        assertEquals(-1, new JSONObject(a.payload).getInt("code"));
    }
}
