// Stand-in for the Tencent XG push SDK (not served): push settings. The vendor channel ids/keys and the
// debug switches are accepted and not used; the token is the one the last registerPush handed out.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    static String token;

    public static void enableOtherPush(Context context, boolean enable) {
    }

    public static void setMiPushAppId(Context context, String appId) {
    }

    public static void setMiPushAppKey(Context context, String appKey) {
    }

    public static void setMzPushAppId(Context context, String appId) {
    }

    public static void setMzPushAppKey(Context context, String appKey) {
    }

    public static void setHuaweiDebug(boolean debug) {
    }

    public static void enableDebug(Context context, boolean debug) {
    }

    public static String getToken(Context context) {
        return token;
    }
}
