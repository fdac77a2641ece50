/*
 * Handles a click on a push notification. The pushData extra goes to the registered listener, is
 * saved in preferences, and the app's launch activity is started. The listener sits in a single
 * static slot, so each registration replaces the last one, and registering null stops
 * notification.
 */
package com.zalrevio.plugin.xgpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zalrevio.core.L;
import com.zalrevio.core.util.PrefsUtils;

/**
 * Description : 用户点击推送通知的广播接收器
 */
public class CustomPushClickReceiver extends BroadcastReceiver {

    private static MessageListener messageListener;

    @Override
    public void onReceive(Context context, Intent data) {
        String pushData = data.getStringExtra("pushData");
        L.d("CustomPushClickReceiver", pushData);
        if (messageListener != null) {
            messageListener.onNotificationClicked(pushData);
        }
        Intent intent = getStartIntent(context, pushData);
        VdsAgent.startActivity(context, intent);
    }

    /**
     * 获取启动Activity的Intent，并保存推送数据
     *
     * @return Activity 的Intent
     */
    public static Intent getStartIntent(Context context, String pushData) {
        // Saves pushData under the key "pushData" so it stays readable after launch. NEW_TASK is
        // needed because the caller may pass a receiver context rather than an activity.
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PrefsUtils.putString(context, "pushData", pushData);
        return intent;
    }

    public static void registerMessageListener(MessageListener listener) {
        messageListener = listener;

    }
}
