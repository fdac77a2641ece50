/*
 * Cordova plugin that dispatches JavaScript actions by name in execute. The actions zip the app's
 * databases folder and offer it through a share chooser, register a long-lived callback for
 * background-to-foreground switches, toggle an HTTPS flag and WebView remote debugging, and open
 * an SMS composer. The export runs on a new thread, then on the Cordova thread pool, and posts a
 * toast to the UI thread when it fails. The lifecycle hooks onStop and onStart share the
 * inBackground flag and report a return to the foreground through the callback stored by
 * listenFrontBackSwitch, so that action must be called before any such event can reach JavaScript.
 */
package com.zalrevio.ydgcxt.plugin;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zalrevio.ydgcxt.util.ActivityUtil;
import com.zalrevio.ydgcxt.util.Constant;
import com.zalrevio.ydgcxt.util.FileUtil;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.util.WebViewUtil;
import com.zalrevio.ydgcxt.util.ZipUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序自地封装插件
 */
public class MAppUtil extends CordovaPlugin {

    /**
     * Kept from initialize so the export's inner Runnables can reach the thread pool, activity and
     * startActivityForResult.
     */
    CordovaInterface cordovaInterface;
    /**
     * Callback registered by listenFrontBackSwitch; a later call replaces it, so only the most
     * recent JavaScript listener gets events. While it is null, onBackToFront does nothing.
     */
    CallbackContext frontBackSwitchCallbackContext = null;

    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaInterface = cordova;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // Stays false for unrecognised actions so Cordova can treat them as not handled by this
        // plugin.
        boolean isHandled = false;
        if (action.equals("exportDbFile")) {
            String externalStoragePath = FileUtil.getExternalStoragePath(cordova.getActivity());
            String internalStoragePath = FileUtil.getInternalStoragePath(cordova.getActivity());
            LogUtil.i(getClass(), "externalStoragePath:" + externalStoragePath);
            LogUtil.i(getClass(), "internalStoragePath:" + internalStoragePath);

            final File file = new File(internalStoragePath);
            if (file != null) {
                // The databases folder is taken as a sibling of the internal storage path: for a
                // path a/b/files this gives a/b/databases.
                final String databasePath = file.getParentFile().getAbsolutePath() + File.separator + "databases";
                final String targetZipFile = externalStoragePath + File.separator + "dadabase.zip";
                LogUtil.i(getClass(), "databasePath:" + databasePath);
                if (!TextUtils.isEmpty(databasePath) && !TextUtils.isEmpty(externalStoragePath)) {
                    // Zipping may be slow, so it runs off the calling thread; execute returns true
                    // at once and the callback is answered later from the pool task.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            ZipUtil.zipDir(databasePath, targetZipFile);
                            cordovaInterface.getThreadPool().execute(new Runnable() {

                                @Override
                                public void run() {
                                    Intent shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(targetZipFile)));
                                    shareIntent.setType("*/*");

                                    boolean result = false;
                                    // Lists every activity that can take the share; the first
                                    // whose lowercased package name contains qq is chosen and the
                                    // intent is pinned to that package, so the chooser offers only
                                    // it.
                                    List<ResolveInfo> infos = cordovaInterface.getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
                                    if (!infos.isEmpty()) {
                                        for (ResolveInfo info : infos) {
                                            if (info.activityInfo.packageName.toLowerCase().contains("qq")) {
                                                result = true;
                                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "导出离线数据");
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, "将离线数据通过QQ导出，以便查看");
                                                shareIntent.setPackage(info.activityInfo.packageName);
                                                break;
                                            }
                                        }
                                    }
                                    if (result) {
                                        // Success is reported as soon as the chooser is launched,
                                        // not when sharing finishes.
                                        cordovaInterface.startActivityForResult(MAppUtil.this, Intent.createChooser(shareIntent, "导出离线数据"), 100);
                                        callbackContext.success(MPay.buildCallBackNoDataNode(0, ""));
                                    } else {
                                        // With no matching package the error callback fires and a
                                        // toast is shown; a Toast has to be created on a thread
                                        // with a Looper, hence runOnUiThread from the pool thread.
                                        callbackContext.error(MPay.buildCallBackNoDataNode(-1, "请先安装QQ，再导出数据"));
                                        cordovaInterface.getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                Toast toast = Toast.makeText(cordovaInterface.getActivity(), "请先安装QQ，再导出数据", Toast.LENGTH_SHORT);
                                                VdsAgent.showToast(toast);
                                            }
                                        });
                                    }
                                }
                            });


                        }
                    }).start();
                }
            }
            isHandled = true;
        } else if (action.equals("listenFrontBackSwitch")) {
            frontBackSwitchCallbackContext = callbackContext;
            // NO_RESULT with keepCallback leaves the JavaScript callback open so onBackToFront can
            // later send repeated results on it.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            isHandled = true;
        } else if (action.equals("enableHttps")) {
            final JSONObject paramObj = args.optJSONObject(0);
            // Defaults to true when no argument object is given or it lacks the enable key; only
            // an explicit {"enable": false} sets the shared flag to false.
            Constant.isEnableHttps = true;
            if (paramObj != null) {
                Constant.isEnableHttps = paramObj.optBoolean("enable", true);
            }
            if (callbackContext != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", 0);
                    jsonObject.put("message", "");
                    jsonObject.put("data", Constant.isEnableHttps);
                } catch (JSONException e) {
                }
                callbackContext.success(jsonObject);
            }
            isHandled = true;
        } else if (action.equals("enableDebug")) {
            JSONObject paramObj = args.optJSONObject(0);
            boolean enable = true;
            if (paramObj != null) {
                enable = paramObj.optBoolean("enable", true);
            }
            final boolean enableFlag = enable;
            // The debugging switch is posted to the UI thread, and the reply below is sent without
            // waiting for it, echoing the requested flag rather than a confirmed state.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewUtil.enableRemoteDebugging(enableFlag);
                }
            });
            if (callbackContext != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", 0);
                    jsonObject.put("message", "");
                    jsonObject.put("data", enable);
                } catch (JSONException e) {
                }
                callbackContext.success(jsonObject);
            }
            isHandled = true;
        } else if (action.equals("sendMsg")) {
            JSONObject paramObj = args.optJSONObject(0);
            String to = "";
            String content = "";
            if (paramObj != null) {
                to = paramObj.optString("to", "");
                content = paramObj.optString("content", "");
            }
            // A missing recipient or body becomes an empty string, giving the URI smsto: with no
            // number, so the composer opens with no recipient.
            Intent intent = new Intent(Intent.ACTION_SENDTO , Uri.parse("smsto:" + to));
            intent.putExtra("sms_body", content);
            VdsAgent.startActivity(cordovaInterface.getActivity(), intent);
            // Success only means the composer was launched; whether a message was actually sent is
            // not known here.
            callbackContext.success(MPay.buildCallBackNoDataNode(0, ""));
            isHandled = true;
        }
        return isHandled;
    }

    /**
     * Set in onStop and read in onStart; true means the last stop left no app activity in front.
     */
    private boolean inBackground;

    // The host activity stopping while no activity of the app is in front means the app went to the background.
    @Override
    public void onStop() {
        inBackground = !ActivityUtil.isAppOnForeground(cordova.getActivity());
    }

    @Override
    public void onStart() {
        // The flag is not cleared here, but onStop, which runs before the next onStart, recomputes
        // it first.
        if (inBackground) {
            onBackToFront();
        }
    }

    /**
     * Sends an OK result with code 0 and message BackToFront on the stored listener, keeping the
     * callback open so each later return to the front is delivered as well.
     */
    public void onBackToFront() {
        if (frontBackSwitchCallbackContext != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("code", 0);
                obj.put("message", "BackToFront");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
                LogUtil.i(getClass(), obj.toString());
                pluginResult.setKeepCallback(true);
                frontBackSwitchCallbackContext.sendPluginResult(pluginResult);
            } catch (JSONException e) {
                LogUtil.i(getClass(), e);
            }
        }
    }

}
