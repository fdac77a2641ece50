/*
 * Starts the GrowingIO analytics SDK when the plugin is initialized and exposes a track action
 * that forwards a custom event from JavaScript.
 */
package com.zalrevio.plugin;

import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;
import com.zalrevio.core.L;
import com.zalrevio.core.MApplication;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 插件描述:埋点
 */

public class MGrowingIo extends MCordovaPlugin {

    private static final String TAG = "MGrowingIo";
    private static final String ACTION_TRACK = "track";

    /**
     * The SDK is started on the application object rather than the activity, with useID and
     * trackAllFragments set on its configuration.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        L.d(TAG,"growingio初始化");
        //通过这句代码初始化SDK
        GrowingIO.startWithConfiguration(MApplication.getApplication(), new Configuration()
                .useID()
                .trackAllFragments()
        );

    }

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException, MArgumentException
    {
        if (action.equals(ACTION_TRACK)) {
            try {
                // args[0] is the event id, and the optional second argument becomes the event
                // properties, or null when it is absent. Any exception, including a missing id,
                // becomes an error result carrying its message, and the action still counts as
                // handled.
                String eventId = args.getString(0);
                //发送自定义事件
                GrowingIO.getInstance().track(eventId, args.optJSONObject(1));
                success(callbackContext);
            } catch (Exception e) {
                error(callbackContext, getErrJson("发送埋点事件失败:" + e.getMessage()));
            }
            return true;
        } else {
            return false;
        }
    }

}
