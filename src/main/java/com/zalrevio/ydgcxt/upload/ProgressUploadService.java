/*
 * Uploads one photo or file at once on the calling thread and reports to the Cordova callback;
 * entity.uploadFileType chooses the parameters and server path. Progress results keep the callback
 * open. The final result, with the URL and progress 100, ends it, and so does an error with code
 * -1. lastTimeStamp is the state that the progress listener keeps between reports.
 */
package com.zalrevio.ydgcxt.upload;

import android.app.Application;

import com.loopj.android.http.RequestParams;
import com.zalrevio.ydgcxt.plugin.MUpload;
import com.zalrevio.ydgcxt.util.FileUtil;
import com.zalrevio.ydgcxt.util.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;

/**
 * 带进度的同步上传：立即上传一张图片或一个文件（在调用线程里完成）。
 * 进度至多每 interval 毫秒回调一次（保留回调），完成后回调 url 和 progress 100；失败时回调错误码 -1。
 */
public class ProgressUploadService {

    private final Application application;
    private final CallbackContext callbackContext;
    private final MUpload.SyncUploadEntity entity;
    /**
     * -1 lets the first progress report always pass the interval check, since the elapsed time is
     * then the current time plus one.
     */
    private long lastTimeStamp = -1;

    public ProgressUploadService(Application application, CallbackContext callbackContext, MUpload.SyncUploadEntity entity) {
        this.application = application;
        this.callbackContext = callbackContext;
        this.entity = entity;
    }

    public void upload() {
        String path = FileUtil.localIdToPath(entity.localResourceId);
        RequestParams params;
        String uploadPath;
        try {
            // Any type other than FILE is sent as a photo, and the business id is sent empty in
            // both cases.
            if (entity.uploadFileType == MUpload.UploadFileType.FILE) {
                params = UploadHttp.fileParams(path, entity.fileId, entity.fileName, "", entity.tenantId);
                uploadPath = UploadHttp.PATH_FILE;
            } else {
                params = UploadHttp.photoParams(path, entity.picId, "", entity.tenantId, entity.isOriginal ? 1 : 0, entity.remark);
                uploadPath = UploadHttp.PATH_PHOTO;
            }
        } catch (FileNotFoundException e) {
            sendError(e.toString());
            return;
        }
        String url = UploadHttp.upload(application, uploadPath, params, new UploadHttp.ProgressListener() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Example: 512 of 2048 bytes gives 25; dividing as float avoids integer division
                // truncating to 0 before the scaling.
                int progress = (int) (((float) bytesWritten / totalSize) * 100);
                long currentTimeStamp = System.currentTimeMillis();
                // A report of 100 is held back, so the final result carrying the URL is what
                // signals completion. With an interval of 500, a report 300 ms after the previous
                // one is dropped.
                if (progress < 100 && currentTimeStamp - lastTimeStamp >= entity.interval) {
                    lastTimeStamp = currentTimeStamp;
                    sendResult("", progress, true);
                }
            }
        });
        // A null URL stands for any failed upload and ends the callback with an error instead of a
        // result.
        if (url == null) {
            sendError("上传失败");
        } else {
            sendResult(url, 100, false);
        }
    }

    /**
     * With keepCallback true, Cordova keeps the JS callback registered for further progress
     * results; false ends it.
     */
    private void sendResult(String url, int progress, boolean keepCallback) {
        if (callbackContext == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("url", url);
            data.put("progress", progress);
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("message", "");
            result.put("data", data);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
            pluginResult.setKeepCallback(keepCallback);
            callbackContext.sendPluginResult(pluginResult);
        } catch (JSONException e) {
            LogUtil.i(getClass(), e);
        }
    }

    private void sendError(String message) {
        if (callbackContext == null) {
            return;
        }
        try {
            JSONObject err = new JSONObject();
            err.put("code", -1);
            err.put("message", message);
            callbackContext.error(err);
        } catch (JSONException e) {
            // If even the error object cannot be built, the exception text is sent as a plain
            // string error.
            callbackContext.error(e.toString());
        }
    }
}
