/*
 * Tests MPay's alipay and wechat methods through the bridge. install registers a package in the
 * shadow package manager, and the plugin checks for it before paying. PayTask.setAnswer picks the
 * status the pay call returns, and tearDown sets "6001" back so every test starts from the unpaid
 * answer. code reads the payload's code.
 */
package com.zalrevio.ydgcxt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zalrevio.ydgcxt.wxapi.WXPayEntryActivity;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport.Answer;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MPay through the bridge; the stand-ins answer unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class MPayTest {

    private BridgeTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new BridgeTestSupport();
    }

    @After
    public void unpaidAgain() {
        PayTask.setAnswer("6001");
    }

    /**
     * A minimal PackageInfo with matching application info is enough for the package to count as
     * installed.
     */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static int code(Answer a) throws Exception {
        return new JSONObject(a.payload).getInt("code");
    }

    @Test
    public void alipayAnswersNotInstalledBadDataAndUnpaid() throws Exception {
        // Before the Alipay package is installed the answer is -4.
        assertEquals(-4, code(app.call("MPay", "alipay", "[{\"data\":\"order\"}]")));
        install("com.eg.android.AlipayGphone");
        // Empty data is refused with -1 once installed.
        assertEquals(-1, code(app.call("MPay", "alipay", "[{\"data\":\"\"}]")));
        Answer a = app.call("MPay", "alipay", "[{\"data\":\"order\"}]");
        assertFalse(a.ok);
        // With the default status the call fails with -2.
        assertEquals(-2, code(a));
    }

    @Test
    public void alipayPaidAnswersSuccessAndOtherStatusFailure() throws Exception {
        install("com.eg.android.AlipayGphone");
        // Status "9000" gives ok with code 0.
        PayTask.setAnswer("9000");
        Answer a = app.call("MPay", "alipay", "[{\"data\":\"order\"}]");
        assertTrue(a.ok);
        assertEquals(0, code(a));
        PayTask.setAnswer("4000");
        // Status "4000", other than the two above, gives -3.
        assertEquals(-3, code(app.call("MPay", "alipay", "[{\"data\":\"order\"}]")));
    }

    @Test
    public void wechatPayIsAnsweredThroughWXPayEntryActivity() throws Exception {
        String args = "[{\"mch_id\":\"m\",\"prepay_id\":\"p\",\"nonce_str\":\"n\",\"timestamp\":\"1\",\"app_sign\":\"s\"}]";
        // Without the WeChat package the answer is -4.
        assertEquals(-4, code(app.call("MPay", "wechat", args)));

        install("com.tencent.mm");
        // The answer comes only after the entry activity runs, so the id is kept.
        String id = app.exec("MPay", "wechat", args);
        Intent fromWechat = null;
        // Up to 250 × 20 ms = 5 s for the started activity that carries WeChat's reply.
        for (int i = 0; i < 250 && fromWechat == null; i++) {
            Thread.sleep(20);
            fromWechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(fromWechat);
        // The reply targets the app's own entry activity in the ydgcxtlcbeta package.
        assertEquals("com.zalrevio.ydgcxtlcbeta.wxapi.WXPayEntryActivity", fromWechat.getComponent().getClassName());
        // Creating the entry activity with that intent handles the reply and answers the open
        // call; the activity is then destroyed.
        Robolectric.buildActivity(WXPayEntryActivity.class, fromWechat).create().destroy();
        Answer a = app.next(id, 5000);
        assertTrue(a.ok);
        // This answer comes with ok true but code -2.
        assertEquals(-2, code(a));
    }
}
