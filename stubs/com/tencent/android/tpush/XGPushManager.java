// Stand-in for the Tencent XG push SDK (not served): registration answers at once with a device token,
// made once per process, which XGPushConfig.getToken then returns.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context, XGIOperateCallback callback) {
        if (XGPushConfig.token == null) {
            XGPushConfig.token = UUID.randomUUID().toString().replace("-", "");
        }
        callback.onSuccess(XGPushConfig.token, 0);
    }
}
