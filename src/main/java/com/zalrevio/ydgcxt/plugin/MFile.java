/*
 * Cordova plugin that gives the web layer three actions: download a URL into a local file, open a
 * local file by its local resource id, and choose files through a separate activity. Downloads and
 * file opening run on the Cordova thread pool. A download streams progress results that keep the
 * JavaScript callback alive, throttled by a per-request interval. Choosing a file takes two calls:
 * execute stores the callback in a field, and onActivityResult later answers it with each chosen
 * file's id, name, extension and size. Most replies are JSON objects with code and message, plus
 * data when there is a payload.
 */
package com.zalrevio.ydgcxt.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.zalrevio.ydgcxt.file.FileChooseActivity;
import com.zalrevio.ydgcxt.util.FileUtil;
import com.zalrevio.ydgcxt.util.IntentUtil;
import com.zalrevio.ydgcxt.util.ListUtil;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.util.StringUtils;
import com.zalrevio.ydgcxt.util.UrlUtil;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFile extends CordovaPlugin {

    /**
     * Request code passed to startActivityForResult for the chooser; onActivityResult ignores
     * results that carry any other code.
     */
    public static final int CHOOSE_FILE = 1;

    /**
     * Callback of the most recent chooseFile call, held until the chooser returns. A second
     * chooseFile before then replaces it, so only the newer caller is answered.
     */
    private CallbackContext chooseFileCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // Becomes true only for the three recognised action names; returning false tells Cordova
        // the action is unknown.
        boolean bool = false;

        if (action.equals("downloadFile")) {
            bool = true;
            try {
                JSONObject paramObj = args.optJSONObject(0);
                String url = "";
                // Defaults apply when the first argument is missing or lacks the keys: an empty
                // url and a 1000 ms progress interval.
                int interval = 1000;
                if (paramObj != null) {
                    url = StringUtils.getNoneNullString(paramObj.optString("url"));
                    interval = paramObj.optInt("interval", 1000);
                }

                // Clamps the throttle to at least one second. For example, a requested 200 ms
                // becomes 1000 ms, so progress messages arrive at most about once per second.
                if (interval < 1000) {
                    interval = 1000;
                }

                // An empty url is rejected at once with code -1 and an invalid-parameter message.
                // It is sent through the keep-callback helper, the same way as the download
                // results.
                if (!TextUtils.isEmpty(url)) {
                    final DownloadEntity entity = new DownloadEntity(url, interval);
                    // The download blocks its thread, so it runs on the Cordova pool instead of
                    // the thread that called execute.
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                download(entity, callbackContext);
                            } catch (JSONException e) {
                                if (callbackContext != null) {
                                    sendKeepCallBackPluginResult(callbackContext, PluginResult.Status.ERROR, e.toString());
                                }
                            }
                        }
                    });
                } else {
                    if (callbackContext != null) {
                        JSONObject result = new JSONObject();
                        result.put("code", -1);
                        result.put("message", "参数不合法");
                        sendKeepCallBackPluginResult(callbackContext, PluginResult.Status.ERROR, result);
                    }
                }
            } catch (Exception e) {
                // Any exception while reading arguments or building the reply ends the call with
                // its string form as a single error that does not keep the callback.
                if (callbackContext != null) {
                    callbackContext.error(e.toString());
                }
            }
        } else if (action.equals("openFile")) {
            bool = true;
            try {
                String filePath = "";
                JSONObject paramObj = args.optJSONObject(0);
                if (paramObj != null) {
                    // The localResourceId is turned into a path by FileUtil. A null path becomes
                    // empty through getNoneNullString and is rejected below with code -1.
                    String localId = paramObj.optString("localResourceId");
                    filePath = FileUtil.localIdToPath(localId);
                    filePath = StringUtils.getNoneNullString(filePath);
                }

                // Copied into a final local so the pool task can read it.
                final String tempPath = filePath;
                if (TextUtils.isEmpty(tempPath)) {
                    if (callbackContext != null) {
                        JSONObject result = buildCallBackNoDataNode(-1, "参数不合法");
                        callbackContext.error(result);
                    }
                } else {
                    // Existence is checked on the calling thread, so a missing file fails at once
                    // with code -2 before any work is queued.
                    boolean isFileExists = FileUtil.isFileExists(tempPath);
                    if (!isFileExists) {
                        if (callbackContext != null) {
                            JSONObject result = buildCallBackNoDataNode(-2, "找不到localId对应的文件");
                            callbackContext.error(result);
                        }
                    } else {
                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A true result answers success with code 0 and an empty
                                    // message; false answers error -3.
                                    boolean bool = IntentUtil.openFile(tempPath);
                                    if (bool) {
                                        if (callbackContext != null) {
                                            JSONObject result = buildCallBackNoDataNode(0, "");
                                            callbackContext.success(result);
                                        }
                                    } else {
                                        if (callbackContext != null) {
                                            JSONObject result = buildCallBackNoDataNode(-3, "打开系统面板失败");
                                            callbackContext.error(result);
                                        }
                                    }

                                } catch (JSONException e) {
                                    if (callbackContext != null) {
                                        callbackContext.error(e.toString());
                                    }
                                }
                            }
                        });
                    }
                }

            } catch (Exception e) {
                if (callbackContext != null) {
                    callbackContext.error(e.toString());
                }
            }
        } else if (action.equals("chooseFile")) {
            bool = true;
            // Stored because the chooser's result arrives later in onActivityResult; no result is
            // sent from this call.
            this.chooseFileCallback = callbackContext;
            Intent intent = new Intent(cordova.getActivity(), FileChooseActivity.class);
            this.cordova.startActivityForResult(this, intent, CHOOSE_FILE);
        }

        return bool;
    }

    private void download(DownloadEntity downloadEntity, final CallbackContext callbackContext) throws JSONException {
        // The url is decoded first so the save path is built from its plain form, then it is
        // encoded once for the request.
        String url = UrlUtil.decodeUrl(downloadEntity.url);
        final String fileSavePath = MUpload.appendFilePath(url);
        String downloadUrl = UrlUtil.encodeUrl(url);
        // Computed before the request so onSuccess can report the id of the saved file.
        final String localResourceId = FileUtil.pathToLocalId(fileSavePath);

        // Single-element list used as a mutable holder for the time of the last progress send,
        // because the anonymous handler can only capture effectively final locals.
        final ArrayList<Long> lastTimeStamps = new ArrayList<>();
        final int interval = downloadEntity.interval;

        // Starting at -1 makes the first progress event always pass the interval check.
        lastTimeStamps.add(-1L);

        SyncHttpClient syncHttpClient = new SyncHttpClient();
        // Turned off because downloadUrl is already encoded; otherwise the client would encode it
        // a second time.
        syncHttpClient.setURLEncodingEnabled(false);

        try {
            // With SyncHttpClient, the request and all handler callbacks run on this pool thread
            // before get returns. The handler writes the body to fileSavePath, overwriting rather
            // than appending, and does not rename an existing file.
            syncHttpClient.get(downloadUrl, new FileAsyncHttpResponseHandler(new File(fileSavePath), false, false) {
                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, java.io.File file) {
                    LogUtil.i(getClass(), "download onFailure  statusCode:" + statusCode + "  throwable:" + throwable.getMessage());
                    // A failed download deletes the partial file, so no incomplete file stays at
                    // the save path.
                    if (file != null && file.exists()) {
                        file.delete();
                    }

                    if (callbackContext != null) {
                        try {
                            // The HTTP status code becomes the reply code and the throwable's
                            // message becomes the reply message.
                            JSONObject jsonObject = buildCallBackNoDataNode(statusCode, throwable.getMessage());
                            sendKeepCallBackPluginResult(callbackContext, PluginResult.Status.ERROR, jsonObject);
                        } catch (JSONException e) {
                            sendKeepCallBackPluginResult(callbackContext, PluginResult.Status.ERROR, e.toString());
                        }
                    }
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Percentage truncated toward zero; for example, 250 of 1000 bytes gives 25.
                    int progress = (int) (((float) bytesWritten / totalSize) * 100);
                    try {
                        // Only partial progress with a known total size is sent. The value 100 is
                        // left to onSuccess, which also carries the localResourceId.
                        if (callbackContext != null && totalSize > 0 && progress < 100) {
                            long lastTimeStamp = lastTimeStamps.get(0);
                            long currentTimeStamp = System.currentTimeMillis();

                            // Throttle example with interval 1000: events at 5000 ms and 5400 ms
                            // send only the first, and an event at 6000 ms sends again.
                            if (currentTimeStamp - lastTimeStamp >= interval) {
                                lastTimeStamps.set(0, currentTimeStamp);

                                JSONObject jsonData = new JSONObject();
                                // Progress replies carry an empty id; only the success reply fills
                                // it in.
                                jsonData.put("localResourceId", "");
                                jsonData.put("progress", progress);

                                JSONObject jsonObject = buildCallBackWithDataNode(0, "", jsonData);
                                sendKeepCallBackPluginResult(callbackContext, PluginResult.Status.OK, jsonObject);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, java.io.File file) {
                    LogUtil.i(getClass(), "download onSuccess");
                    if (callbackContext != null) {
                        JSONObject jsonData = new JSONObject();
                        try {
                            jsonData.put("localResourceId", localResourceId);
                            jsonData.put("progress", 100);

                            JSONObject jsonObject = buildCallBackWithDataNode(0, "", jsonData);
                            // Success is also sent with keepCallback, matching the progress
                            // replies on the same callback.
                            sendKeepCallBackPluginResult(callbackContext, PluginResult.Status.OK, jsonObject);
                        } catch (JSONException e) {
                            sendKeepCallBackPluginResult(callbackContext, PluginResult.Status.ERROR, e.toString());
                        }
                    }
                }
            });
        } catch (java.lang.Error e) {
            if (callbackContext != null) {
                sendKeepCallBackPluginResult(callbackContext, PluginResult.Status.ERROR, e.toString());
            }
        }
    }

    /**
     * Adds a data field holding an object payload to the code/message object.
     */
    private JSONObject buildCallBackWithDataNode(int code, String message, JSONObject jsonData) throws JSONException {
        JSONObject jsonObject = buildCallBackNoDataNode(code, message);
        jsonObject.put("data", jsonData);
        return jsonObject;
    }

    private JSONObject buildCallBackNoDataNode(int code, String message) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("message", message);
        return jsonObject;
    }

    /**
     * Same shape as buildCallBackWithDataNode but with an array payload; the chooser uses it for
     * its file list.
     */
    private JSONObject buildCallBackWithDataArray(int code, String message, JSONArray jsonData) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("message", message);
        jsonObject.put("data", jsonData);

        return jsonObject;
    }

    /**
     * Every download reply goes through these two overloads. Setting keepCallback to true leaves
     * the JavaScript callback registered, so several progress results and then a final success or
     * error can all reach it.
     */
    private void sendKeepCallBackPluginResult(CallbackContext callbackContext, PluginResult.Status status, JSONObject message) {
        PluginResult pluginResult = new PluginResult(status, message);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        LogUtil.i(getClass(), "callBackId:" + callbackContext.getCallbackId() + " message:" + pluginResult.getMessage());
    }

    /**
     * String variant, used for error texts such as exception strings.
     */
    private void sendKeepCallBackPluginResult(CallbackContext callbackContext, PluginResult.Status status, String message) {
        PluginResult pluginResult = new PluginResult(status, message);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

        LogUtil.i(getClass(), "callBackId:" + callbackContext.getCallbackId() + " message:" + pluginResult.getMessage());
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Carries the url and the clamped interval from execute into the pool task that runs download.
     */
    public static class DownloadEntity {

        public String url = "";
        public int interval;

        public DownloadEntity(String url, int interval) {
            this.url = url;
            this.interval = interval;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the chooser's request code is handled, and the reply is built on the pool thread.
        if (requestCode == CHOOSE_FILE) {
            this.cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Chosen paths are read from the "result" bundle extra under "paths". Each
                        // path becomes an object holding its local id, name, extension and size.
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            Bundle bundle = data.getBundleExtra("result");
                            if (bundle != null) {
                                ArrayList<String> filePath = bundle.getStringArrayList("paths");
                                if (!ListUtil.isEmpty(filePath)) {
                                    JSONArray array = new JSONArray();
                                    for (String path : filePath) {
                                        JSONObject object = new JSONObject();
                                        String localResourceId = FileUtil.pathToLocalId(path);
                                        FileUtil.FILE_INFO fileInfo = FileUtil.getFileInfo(path);
                                        object.put("localResourceId", localResourceId);
                                        object.put("fileName", fileInfo.fileName);
                                        object.put("fileExt", fileInfo.fileExt);
                                        object.put("fileSize", fileInfo.fileSize);
                                        array.put(object);
                                    }

                                    if(chooseFileCallback!=null) {
                                        chooseFileCallback.success(buildCallBackWithDataArray(0, "", array));
                                    }
                                } else {
                                    if(chooseFileCallback!=null) {
                                        chooseFileCallback.success(buildCallBackWithDataArray(0, "", new JSONArray()));
                                    }
                                }
                            } else {
                                if(chooseFileCallback!=null) {
                                    chooseFileCallback.success(buildCallBackWithDataArray(0, "", new JSONArray()));
                                }
                            }
                        } else {
                            // A cancelled chooser, a missing bundle and an empty path list all
                            // answer success with code 0 and an empty array, not an error. Callers
                            // therefore detect that nothing was chosen from the array length.
                            if(chooseFileCallback!=null) {
                                chooseFileCallback.success(buildCallBackWithDataArray(0, "", new JSONArray()));
                            }
                        }
                    }catch (Exception e){

                    }
                }
            });
        }
    }
}
