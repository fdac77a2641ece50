package com.zalrevio.ydgcxtlcbeta;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity and talks to its plug-ins through the real Cordova bridge, as the web page's JavaScript does:
 * CordovaBridge.jsExec for calls, jsRetrieveJsMessages for the answers.
 */
public class BridgeTestSupport {

    /** One answer of the native side: status (1 OK, 9 error ...), kept or not, and the encoded payload. */
    public static class Answer {
        public String callbackId;
        public boolean ok;
        public boolean keep;
        public int status;
        public String payload;

        @Override
        public String toString() {
            return callbackId + (ok ? " OK " : " ERROR ") + "status=" + status + (keep ? " keep " : " ") + payload;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView appView;
    private final CordovaBridge bridge;
    private final int secret;
    private final List<Answer> answers = new ArrayList<>();
    private int nextId;

    public BridgeTestSupport() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        bridge = (CordovaBridge) field(SystemWebViewEngine.class, "bridge").get(appView.getEngine());
        secret = Integer.parseInt(bridge.promptOnJsPrompt(appView.getUrl(), "", "gap_init:0"));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Sends one call through the bridge and returns its callback id. */
    public String exec(String service, String action, String jsonArgs) throws Exception {
        String callbackId = service + (++nextId);
        // jsExec hands back the answers already queued, as the JavaScript side reads them.
        answers.addAll(decode(bridge.jsExec(secret, service, action, callbackId, jsonArgs)));
        return callbackId;
    }

    /** Sends one call and waits for its first answer. */
    public Answer call(String service, String action, String jsonArgs) throws Exception {
        return next(exec(service, action, jsonArgs), 10000);
    }

    /** The next answer for the callback id, waiting up to timeoutMs while the main looper runs. */
    public Answer next(String callbackId, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            collect();
            for (Answer a : answers) {
                if (a.callbackId.equals(callbackId)) {
                    answers.remove(a);
                    return a;
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            Thread.sleep(20);
        }
    }

    /** The last answer of a call whose earlier answers are kept ones (progress), up to the first one not kept. */
    public Answer last(String callbackId, long timeoutMs) throws Exception {
        Answer a;
        do {
            a = next(callbackId, timeoutMs);
        } while (a != null && a.keep);
        return a;
    }

    /** Runs the main looper and decodes the queued messages (length-prefixed, as NativeToJsMessageQueue packs them). */
    public List<Answer> collect() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<Answer> found = decode(bridge.jsRetrieveJsMessages(secret, false));
        answers.addAll(found);
        return found;
    }

    /** Every answer not yet taken, in order. */
    public List<Answer> takeAll() throws Exception {
        collect();
        List<Answer> all = new ArrayList<>(answers);
        answers.clear();
        return all;
    }

    private static List<Answer> decode(String packed) {
        List<Answer> found = new ArrayList<>();
        int i = 0;
        while (packed != null && i < packed.length()) {
            int space = packed.indexOf(' ', i);
            int len = Integer.parseInt(packed.substring(i, space));
            String msg = packed.substring(space + 1, space + 1 + len);
            i = space + 1 + len;
            if (msg.charAt(0) != 'S' && msg.charAt(0) != 'F') {
                continue;
            }
            int s1 = msg.indexOf(' ');
            int s2 = msg.indexOf(' ', s1 + 1);
            Answer a = new Answer();
            a.ok = msg.charAt(0) == 'S';
            a.keep = msg.charAt(1) == '1';
            a.status = Integer.parseInt(msg.substring(2, s1));
            a.callbackId = msg.substring(s1 + 1, s2);
            a.payload = msg.substring(s2 + 1);
            found.add(a);
        }
        return found;
    }
}
