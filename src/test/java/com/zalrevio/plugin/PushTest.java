/*
 * Robolectric tests for the push plug-in over the bridge. push simulates a delivery by
 * broadcasting a message of a given type, content and custom JSON to this package. event waits up
 * to 5 seconds for the next kept, successful answer on a listener id and parses it. The listener
 * codes asserted are 1 for a shown notification, 2 for a click, 3 for a message and 4 for an
 * error. lastBadge reads the badge count from the most recent broadcast.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushConfig;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport;
import com.zalrevio.ydgcxtlcbeta.BridgeTestSupport.Answer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * MXgPush through the bridge; push messages delivered to HandleCustomMsg as the push service does.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Context ctx;
    private BridgeTestSupport app;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        app = new BridgeTestSupport();
    }

    private void push(int type, String content, String custom) throws Exception {
        // setPackage limits delivery to this app's own receivers. The title is always "t", and
        // custom may be null.
        ctx.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(ctx.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, type).putExtra(XGPushBaseReceiver.EXTRA_TITLE, "t")
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content).putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, custom));
        app.collect();
    }

    private JSONObject event(String id) throws Exception {
        Answer a = app.next(id, 5000);
        // The answer must be successful and flagged keep so that the same callback id can go on
        // receiving events.
        assertTrue(a.ok && a.keep);
        return new JSONObject(a.payload);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private int lastBadge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // The most recent broadcast must be the badge update, or this check fails.
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", last.getAction());
        return last.getIntExtra("badge_count", -1);
    }

    @Test
    public void registersAtInitAndAnswersTheToken() throws Exception {
        Answer a = app.call("MXgPush", "getBindInfo", "[]");
        String token = new JSONObject(a.payload).getString("deviceToken");
        assertFalse(token.isEmpty());
        // A non-empty token equal to the one the push configuration holds shows that registration
        // happened at start-up.
        assertEquals(XGPushConfig.getToken(ctx), token);
    }

    @Test
    public void messagesAndErrorsReachTheListener() throws Exception {
        String id = app.exec("MXgPush", "addEventListener", "[]");
        push(XGPushBaseReceiver.TYPE_MESSAGE, "", "{\"k\":\"v\"}");
        JSONObject e = event(id);
        assertEquals(3, e.getInt("code"));
        // For a message, the custom JSON string arrives parsed as the data object.
        assertEquals("v", e.getJSONObject("data").getString("k"));
        push(XGPushBaseReceiver.TYPE_ERROR, "boom", null);
        e = event(id);
        assertEquals(4, e.getInt("code"));
        // For an error, the content text is carried as data.message.
        assertEquals("boom", e.getJSONObject("data").getString("message"));
    }

    @Test
    public void notificationClickReachesTheListenerAndIsReplayedOnceAfterARestart() throws Exception {
        String id = app.exec("MXgPush", "addEventListener", "[]");
        push(XGPushBaseReceiver.TYPE_NOTIFICATION, "c", "{\"n\":1}");
        assertEquals(1, event(id).getInt("code"));
        assertEquals(1, notifications().size());
        // Sending the notification's content intent stands in for the user tapping it.
        notifications().get(0).contentIntent.send();
        app.collect();
        JSONObject e = event(id);
        assertEquals(2, e.getInt("code"));
        assertEquals(1, e.getJSONObject("data").getInt("n"));

        // A fresh bridge host stands in for a restart. Its first listener receives the stored
        // click again, with data as the raw JSON string instead of an object.
        app = new BridgeTestSupport();
        e = event(app.exec("MXgPush", "addEventListener", "[]"));
        assertEquals(2, e.getInt("code"));
        assertEquals("{\"n\":1}", e.getString("data"));
        // A second listener gets nothing within 500 ms, so the replay happens only once.
        assertNull(app.next(app.exec("MXgPush", "addEventListener", "[]"), 500));
    }

    @Test
    public void badgeIsSetAndClearedWithTheNotifications() throws Exception {
        assertTrue(app.call("MXgPush", "setPushBadgeNumber", "[5]").ok);
        // The badge broadcast carries the number given to setPushBadgeNumber.
        assertEquals(5, lastBadge());
        push(XGPushBaseReceiver.TYPE_NOTIFICATION, "c", "{}");
        assertTrue(app.call("MXgPush", "clearPushBadgeNumber", "[]").ok);
        assertEquals(0, lastBadge());
        // Clearing the badge sends a count of 0 and also removes the notification posted just
        // before.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void autoStartManagerRefusesAnUnknownMaker() throws Exception {
        // The static manufacturer field is overwritten by reflection so that the device maker
        // matches no supported case.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "acme");
        Answer a = app.call("MXgPush", "autoStartManager", "[]");
        assertFalse(a.ok);
        assertTrue(a.payload.contains("暂不支持该系统手机设置自启动"));
    }
}
