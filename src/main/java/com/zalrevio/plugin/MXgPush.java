/*
 * Bridges Tencent XG push to JavaScript. initialize picks the Xiaomi and Meizu push credentials
 * for the current build environment, configures XG, registers the device and subscribes this
 * plugin to HandleCustomMsg and CustomPushClickReceiver events. JavaScript must call
 * addEventListener to hand over a callback context. The MessageListener methods forward received,
 * clicked, transparent and error events to that one shared context, and drop them while it is
 * still null. Other actions read the device token, clear or set the badge, and open a vendor
 * auto-start settings screen.
 */
package com.zalrevio.plugin;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zalrevio.core.L;
import com.zalrevio.core.MBuildConfig;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.xgpush.CustomPushClickReceiver;
import com.zalrevio.plugin.xgpush.HandleCustomMsg;
import com.zalrevio.plugin.xgpush.MessageListener;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXgPush extends MCordovaPlugin implements MessageListener {
    private static final String TAG = "MXgPush";

    private static final String ACTION_ADDEVENTLISTENER = "addEventListener";
    private static final String ACTION_BIND_INFO = "getBindInfo";
    private static final String ACTION_CLEAR = "clearPushBadgeNumber";
    private static final String ACTION_SETPUSHBADGENUMBER = "setPushBadgeNumber";
    private static final String ACTION_AUTOSTARTMANAGER = "autoStartManager";

    /**
     * Event codes passed to callback so the JavaScript side can tell the four listener events
     * apart.
     */
    private static final int ONRECEIVED = 1;
    private static final int NOTIFICATION_CLICK = 2;
    private static final int MESSAGE = 3;
    private static final int ERROR = 4;
    /**
     * Set by addEventListener and replaced by each later call; until then it is null and listener
     * events are discarded.
     */
    private CallbackContext mCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Each resource holds colon-separated values, one per build environment, so each needs at
        // least four entries for index 3 to exist.
        String xm_appid = getContext().getResources().getString(
                ResourceUtils.string("xm_appid"));
        String xm_appkey = getContext().getResources().getString(
                ResourceUtils.string("xm_appkey"));
        String mz_appid = getContext().getResources().getString(
                ResourceUtils.string("mz_appid"));
        String mz_appkey = getContext().getResources().getString(
                ResourceUtils.string("mz_appkey"));
        String[] xm_appids = xm_appid.split(":");
        String[] xm_appkeys = xm_appkey.split(":");
        String[] mz_appids = mz_appid.split(":");
        String[] mz_appkeys = mz_appkey.split(":");

        // Index by environment: release uses 3, remote 0, beta 2 and anything else 1; e.g. with
        // xm_appid "a:b:c:d" a release build uses d and a remote build uses a.
        String xiaomiId;
        String xiaomiKey;
        String meizuId;
        String meizuKey;

        // 按构建环境选取小米、魅族推送的id和key
        if (MBuildConfig.isRelease()) {
            xiaomiId = xm_appids[3];
            xiaomiKey = xm_appkeys[3];
            meizuId = mz_appids[3];
            meizuKey = mz_appkeys[3];
        } else if (MBuildConfig.isRemote()) {
            xiaomiId = xm_appids[0];
            xiaomiKey = xm_appkeys[0];
            meizuId = mz_appids[0];
            meizuKey = mz_appkeys[0];
        } else if (MBuildConfig.isBeta()) {
            xiaomiId = xm_appids[2];
            xiaomiKey = xm_appkeys[2];
            meizuId = mz_appids[2];
            meizuKey = mz_appkeys[2];
        } else {
            xiaomiId = xm_appids[1];
            xiaomiKey = xm_appkeys[1];
            meizuId = mz_appids[1];
            meizuKey = mz_appkeys[1];
        }
        // Both handlers report back through this instance's MessageListener methods.
        HandleCustomMsg.registerMessageListener(this);
        CustomPushClickReceiver.registerMessageListener(this);

        // 开启其他推送
        XGPushConfig.enableOtherPush(getContext(), true);

        // 设置小米推送id和key
        XGPushConfig.setMiPushAppId(getContext(), xiaomiId);
        XGPushConfig.setMiPushAppKey(getContext(), xiaomiKey);

        // 设置魅族推送id和key
        XGPushConfig.setMzPushAppId(getContext(), meizuId);
        XGPushConfig.setMzPushAppKey(getContext(), meizuKey);
        // 开启华为推送HMS的debug日志
        XGPushConfig.setHuaweiDebug(true);
        // 开启信鸽推送的debug日志
        XGPushConfig.enableDebug(getContext(), true);
        // 信鸽推送
        XGPushManager.registerPush(getContext(),
                new XGIOperateCallback() {
                    // The registration outcome is only logged; the device token is read later
                    // through getBindInfo.
                    @Override
                    public void onSuccess(Object data, int flag) {
                        L.d(TAG, "注册成功，设备token为：" + data);
                    }

                    @Override
                    public void onFail(Object data, int errCode,
                                       String msg) {
                        L.d(TAG, "注册失败，错误码：" + errCode
                                + ",错误信息：" + msg);
                    }
                });
        L.d(TAG, "信鸽推送初始化");
    }

    @Override
    public boolean onExecute(String action, JSONArray args,
                                CallbackContext callbackContext) throws JSONException,
            MArgumentException
    {
        L.d(TAG, "execute, action:" + action);

        if (ACTION_ADDEVENTLISTENER.equals(action)) {
            // Keeps this context for all later push events; no result is sent here unless a saved
            // payload exists.
            mCallbackContext = callbackContext;
            // A payload saved under pushData is delivered once as a notification click, as the raw
            // string, then removed so a later addEventListener does not replay it.
            String pushData = PrefsUtils.getString(getContext(), "pushData");
            if (!TextUtils.isEmpty(pushData)) {
                callback(NOTIFICATION_CLICK,
                        mCallbackContext, true, pushData);
                PrefsUtils.remove(getContext(), "pushData");
            }
            return true;
        } else if (ACTION_BIND_INFO.equals(action)) {
            JSONObject bindInfoObj = new JSONObject();
            bindInfoObj.put("deviceToken", XGPushConfig.getToken(getContext()));
            // The token is sent with keepCallback set, so the JavaScript callback is not released
            // after this result.
            PluginResult pr = new PluginResult(PluginResult.Status.OK,
                    bindInfoObj);
            pr.setKeepCallback(true);// 设置回调一直有效
            callbackContext.sendPluginResult(pr);
            return true;
        } else if (ACTION_CLEAR.equals(action)) {
            // Cancels all of this app's notifications and resets the badge to 0.
            NotificationManager nf = (NotificationManager) getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nf.cancelAll();
            HandleCustomMsg.setPushBadge(getContext(), 0);
            success(callbackContext);
            return true;
        } else if (ACTION_SETPUSHBADGENUMBER.equals(action)) {
            // optInt gives 0 when the argument is missing or not numeric, the same badge value the
            // clear action sets.
            HandleCustomMsg.setPushBadge(getContext(), args.optInt(0));
            success(callbackContext);
            return true;
        } else if (ACTION_AUTOSTARTMANAGER.equals(action)) {
            // Any exception, such as the vendor activity not being installed, is reported as a
            // jump failure.
            try {
                // The manufacturer is lowercased and matched by substring, e.g. Xiaomi becomes
                // xiaomi and opens the MIUI security center auto-start page; an unmatched maker
                // gets an error result.
                String phoneType = Build.MANUFACTURER.toLowerCase();
                L.d(TAG, phoneType);
                Intent intent = new Intent();
                // NEW_TASK lets the launch work from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName componentName;
                if (phoneType.contains("xiaomi")) {
                    componentName = new ComponentName(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity");
                } else if (phoneType.contains("huawei")) {
                    componentName = new ComponentName(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                } else if (phoneType.contains("meizu")) {
                    componentName = new ComponentName("com.meizu.safe",
                            "com.meizu.safe.permission.PermissionMainActivity");
                } else {
                    error(callbackContext,
                            getErrJson("暂不支持该系统手机设置自启动"));
                    return true;
                }
                intent.setComponent(componentName);
                VdsAgent.startActivity(getContext(), intent);
                success(callbackContext);
            } catch (Exception e) {
                error(callbackContext, getErrJson("跳转失败"));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Listener callbacks act only after addEventListener; each parses its payload with getMessage,
     * so malformed JSON yields an error result followed by a callback with null.
     */
    @Override
    public void onNotificationClicked(String customContentString) {
        L.d(TAG, "onNotificationClicked:" + customContentString);
        if (mCallbackContext != null) {
            callback(NOTIFICATION_CLICK,
                    mCallbackContext, true,
                    getMessage(customContentString));
        }
    }

    @Override
    public void onTransparentMessage(String customContentString) {
        L.d(TAG, "onTransparentMessage:" + customContentString);
        if (mCallbackContext != null) {
            callback(MESSAGE, mCallbackContext, true,
                    getMessage(customContentString));
        }
    }

    @Override
    public void onReceive(String customContentString) {
        L.d(TAG, "onReceive:" + customContentString);
        if (mCallbackContext != null) {
            callback(ONRECEIVED, mCallbackContext, true,
                    getMessage(customContentString));
        }

    }

    @Override
    public void onError(String customContentString) {
        // The error text is wrapped by getErrJson instead of being parsed as JSON.
        if (mCallbackContext != null) {
            callback(ERROR, mCallbackContext, true,
                    getErrJson(customContentString));
        }

    }

    /**
     * Returns the parsed object, or null after sending a parse error to mCallbackContext; callers
     * check that this context is non-null first.
     */
    private JSONObject getMessage(String customContentString) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(customContentString);
        } catch (JSONException e) {
            error(mCallbackContext, "解析推送数据异常," + e.getMessage());
        }
        return obj;
    }
}
