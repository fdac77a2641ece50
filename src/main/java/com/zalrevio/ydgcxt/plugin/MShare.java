/*
 * Routes JavaScript calls to the sharing helpers. "regist" collects the non-empty key strings and
 * passes them to the ShareUtil singleton on a pool thread. The three share actions turn the first
 * argument into a ShareContent and call the matching ShareUtil method on the UI thread.
 * "openByBrowser" answers at once with a code/message object. For QQ sharing, the plugin first
 * registers itself as the activity-result callback, so onActivityResult can forward the returned
 * result to the QQ listener that ShareUtil's QQ handler holds.
 */
package com.zalrevio.ydgcxt.plugin;

import android.app.Activity;
import android.content.Intent;

import com.zalrevio.ydgcxt.share.QQShareHandler;
import com.zalrevio.ydgcxt.share.ShareContent;
import com.zalrevio.ydgcxt.share.ShareUtil;
import com.zalrevio.ydgcxt.util.ActivityUtil;
import com.zalrevio.ydgcxt.util.IntentUtil;
import com.zalrevio.ydgcxt.util.StringUtils;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MShare extends CordovaPlugin {

    /**
     * Set in initialize before the base class runs, and used wherever the activity or the result
     * callback is needed.
     */
    CordovaInterface cordovaInterface;

    public MShare() {
    }


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        cordovaInterface = cordova;
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Only an unrecognised action clears this, which tells Cordova the action is invalid.
        boolean flag = true;
        if (action.equals("regist")) {
            //在单独的线程里运行
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> keyArray = new ArrayList<String>();
                    // optJSONArray yields null when the first argument is missing or not an array;
                    // in that case an empty list is registered.
                    JSONArray paramArray = args.optJSONArray(0);
                    if (paramArray != null) {
                        for (int i = 0; i < paramArray.length(); i++) {
                            // Entries that StringUtils.isNull rejects are dropped, so the list
                            // holds only usable keys.
                            String key = StringUtils.getNoneNullString(paramArray.optString(i));
                            if (!StringUtils.isNull(key)) {
                                keyArray.add(key);
                            }
                        }
                    }
                    // ShareUtil answers the callback itself; this method sends no result for
                    // "regist".
                    ShareUtil.getInstance().regist(keyArray, callbackContext);
                }
            });
        } else if (action.equals("shareToQQ")) {
            // This must come before the share starts, or the QQ activity result would not reach
            // this plugin's onActivityResult.
            cordovaInterface.setActivityResultCallback(this);
            JSONObject paramObj = args.optJSONObject(0);
            // The arguments are parsed on the calling thread, and only the finished ShareContent
            // is handed to the UI-thread runnable.
            final ShareContent shareContent = generateShareContent(paramObj);
            //在主线程里调用qq分享
            cordovaInterface.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareUtil.getInstance().shareToQQ(callbackContext, shareContent);
                }
            });
        } else if (action.equals("shareToWechatMoments")) {
            JSONObject paramObj = args.optJSONObject(0);
            final ShareContent shareContent = generateShareContent(paramObj);
            cordovaInterface.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareUtil.getInstance().shareToWechatMoments(callbackContext, shareContent);
                }
            });
        } else if (action.equals("shareToWechatFriends")) {
            JSONObject paramObj = args.optJSONObject(0);
            final ShareContent shareContent = generateShareContent(paramObj);
            cordovaInterface.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareUtil.getInstance().shareToWechatFriends(callbackContext, shareContent);
                }
            });
        } else if (action.equals("openByBrowser")) {
            JSONObject paramObj = args.optJSONObject(0);
            final ShareContent entity = generateShareContent(paramObj);
            // The top of the activity stack is used as the context for the browser intent.
            Activity activity = ((Activity) ActivityUtil.getActivityManager().getActivities().peek());
            JSONObject result = new JSONObject();
            // generateShareContent never returns null, so this branch fails only when no activity
            // is available, which gives "未知错误".
            if (activity != null && entity != null) {
                // A missing url is rejected with code -1 before any intent is tried.
                if (StringUtils.isNull(entity.url)) {
                    if (callbackContext != null) {
                        result.put("code", -1);
                        result.put("message", "参数不合法");
                        callbackContext.error(result);
                    }
                } else {
                    // A false result means no installed app could open the url, which is reported
                    // as an error with code -1.
                    if (IntentUtil.openBrowser(activity, entity.url)) {
                        if (callbackContext != null) {
                            result.put("code", 0);
                            result.put("message", "打开成功");
                            callbackContext.success(result);
                        }
                    } else {
                        if (callbackContext != null) {
                            result.put("code", -1);
                            result.put("message", "没有可以打开的应用程序");
                            callbackContext.error(result);
                        }
                    }
                }
            } else {
                if (callbackContext != null) {
                    result.put("code", -1);
                    result.put("message", "未知错误");
                    callbackContext.error(result);
                }
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * 根据传递的json格式的参数，生成对应的ShareContent参数对象
     *
     * @param paramObj 传递的json参数
     * @return 解析json参数后的ShareContent对象
     */
    private ShareContent generateShareContent(JSONObject paramObj) {
        // A new object is always returned; a null paramObj leaves every field at its ShareContent
        // default.
        ShareContent shareContent = new ShareContent();
        if (paramObj != null) {
            // org.json's optString returns an empty string for a missing key, and the value is
            // also wrapped through getNoneNullString.
            shareContent.url = StringUtils.getNoneNullString(paramObj.optString("url"));
            shareContent.title = StringUtils.getNoneNullString(paramObj.optString("title"));
            shareContent.description = StringUtils.getNoneNullString(paramObj.optString("description"));
            shareContent.previewImageURL = StringUtils.getNoneNullString(paramObj.optString("previewImageURL"));
        }
        return shareContent;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The listener exists only after a QQ share has set it up, and the result is forwarded
        // only in that case.
        QQShareHandler.BaseUiListener baseUiListener = ShareUtil.getInstance().getQqShareHandler().getBaseUiListener();
        if (baseUiListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, intent, baseUiListener);
        }
    }
}
