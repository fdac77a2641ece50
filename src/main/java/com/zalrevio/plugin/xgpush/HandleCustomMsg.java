/*
 * Receives the push SDK's callbacks and forwards pass-through messages, arrived notifications and
 * errors to the single static MessageListener, if one has been registered. For an arrived
 * notification it also posts its own system notification. Tapping that notification sends a
 * broadcast to CustomPushClickReceiver that carries the custom content. setPushBadge is a separate
 * static helper that broadcasts a launcher badge count.
 */
package com.zalrevio.plugin.xgpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.zalrevio.core.L;

/**
 * 信鸽推送消息接收器：透传消息、通知、错误转给监听者，通知由本类显示，点击后交给 CustomPushClickReceiver。
 */
public class HandleCustomMsg extends XGPushBaseReceiver {
    private static final String TAG = "HandleCustomMsg";
    private static final String CHANNEL_ID = "push";

    /**
     * Static and single, like CustomPushClickReceiver's: the latest registration wins.
     */
    private static MessageListener messageListener;

    public static void registerMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    @Override
    public void onTextMessage(Context context, String customContent) {
        L.d(TAG, "onTextMessage:" + customContent);
        // Events that arrive before any listener is registered are only logged and then dropped.
        if (messageListener != null) {
            messageListener.onTransparentMessage(customContent);
        }
    }

    @Override
    public void onNotificationArrived(Context context, String title, String content, String customContent) {
        L.d(TAG, "onNotificationArrived:" + customContent);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel; creating a channel whose id already
        // exists does not add a second one, so doing this on every arrival is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // 点击通知时把推送数据作为 "pushData" 交给 CustomPushClickReceiver
        int id = (int) System.currentTimeMillis();
        Intent click = new Intent(context, CustomPushClickReceiver.class);
        click.putExtra("pushData", customContent);
        // The same time-based id serves as the broadcast request code and as the notification id,
        // so each notification gets its own PendingIntent. With FLAG_UPDATE_CURRENT, a shared
        // request code would overwrite the pushData of an earlier notification that is still
        // shown.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        // A new id adds a notification instead of replacing the previous one, and auto-cancel
        // removes it once tapped.
        nm.notify(id, notification);
        // The listener is told only after the notification has been posted.
        if (messageListener != null) {
            messageListener.onReceive(customContent);
        }
    }

    @Override
    public void onError(Context context, String message) {
        L.e(TAG, "onError:" + message);
        if (messageListener != null) {
            messageListener.onError(message);
        }
    }

    /**
     * Sets the launcher icon badge through the badge broadcast launchers listen for; 0 clears it.
     */
    public static void setPushBadge(Context context, int count) {
        // The badge extras name this package and the class of its launch activity, taken from the
        // package's launch intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
