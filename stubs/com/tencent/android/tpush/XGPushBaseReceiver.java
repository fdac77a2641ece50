// Stand-in for the Tencent XG push SDK (not served): the base of the app's push message receiver.
// The push service delivers each push as a broadcast with ACTION_PUSH_MESSAGE to the app's package;
// EXTRA_TYPE tells a pass-through message, a notification to show, or an error apart.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_NOTIFICATION = 2;
    public static final int TYPE_ERROR = 3;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
            case TYPE_MESSAGE:
                onTextMessage(context, customContent);
                break;
            case TYPE_NOTIFICATION:
                onNotificationArrived(context, title, content, customContent);
                break;
            case TYPE_ERROR:
                onError(context, content);
                break;
        }
    }

    /** A pass-through message: nothing is shown. */
    public abstract void onTextMessage(Context context, String customContent);

    /** A notification the app shows itself. */
    public abstract void onNotificationArrived(Context context, String title, String content, String customContent);

    public abstract void onError(Context context, String message);
}
