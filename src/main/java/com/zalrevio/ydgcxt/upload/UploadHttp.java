/*
 * Builds multipart form requests for the upload endpoints and sends them with SyncHttpClient, so
 * each call blocks the calling thread until the response has been handled. url picks the base
 * address: the static serverAddress override if it is set, otherwise the upload_server_address
 * string resource. It then picks the scheme from Constant.isEnableHttps. photoParams and
 * fileParams fill in the form fields, post sends them and keeps the JSON only when its code is 0,
 * and upload pulls data.url out of that JSON. Because serverAddress is shared static state,
 * setting it redirects every later request.
 */
package com.zalrevio.ydgcxt.upload;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxt.util.Constant;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.util.StringUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 上传服务共用的部分：业务服务器地址和接口、请求参数、一次同步的 POST 请求（在调用线程里完成）。
 * 服务器地址取字符串资源 upload_server_address（host:port），Constant.isEnableHttps 为 true 时用 https，否则 http。
 * 接口：
 * POST /upload/photo    file, picId, bizId, tenantId, isOriginal, remark  -> {"code":0,"data":{"url":"..."}}
 * POST /upload/file     file, fileId, fileName, bizId, tenantId           -> {"code":0,"data":{"url":"..."}}
 * POST /upload/business bizId, tenantId, bizData, photos, fileList, saveTime -> {"code":0}
 */
class UploadHttp {

    static final String PATH_PHOTO = "/upload/photo";
    static final String PATH_FILE = "/upload/file";
    static final String PATH_BUSINESS = "/upload/business";

    /**
     * 服务器地址（host:port）；为 null 时取字符串资源 upload_server_address
     */
    static String serverAddress = null;

    /**
     * 上传进度
     */
    interface ProgressListener {
        void onProgress(long bytesWritten, long totalSize);
    }

    static String url(Context context, String path) {
        String address = serverAddress;
        if (address == null) {
            address = context.getString(ResourceUtils.string(context, "upload_server_address"));
        }
        return (Constant.isEnableHttps ? "https" : "http") + "://" + address + path;
    }

    static RequestParams photoParams(String filePath, String picId, String bizId, String tenantId, int isOriginal, String remark) throws FileNotFoundException {
        RequestParams params = new RequestParams();
        // put declares FileNotFoundException for a missing file, and it reaches the caller before
        // any request is sent.
        params.put("file", new File(filePath));
        params.put("picId", picId);
        params.put("bizId", bizId);
        params.put("tenantId", tenantId);
        params.put("isOriginal", isOriginal);
        params.put("remark", remark);
        return params;
    }

    static RequestParams fileParams(String filePath, String fileId, String fileName, String bizId, String tenantId) throws FileNotFoundException {
        RequestParams params = new RequestParams();
        //以文件名作为上传的文件名称，为空时用本地文件名
        params.put("file", new File(filePath), null, fileName);
        params.put("fileId", fileId);
        params.put("fileName", fileName);
        params.put("bizId", bizId);
        params.put("tenantId", tenantId);
        return params;
    }

    /**
     * 同步发送 POST 请求
     *
     * @return 服务器返回的 JSON（code 为 0）；请求失败或 code 不为 0 时返回 null
     */
    static JSONObject post(Context context, String path, RequestParams params, final ProgressListener listener) {
        final String url = url(context, path);
        // The anonymous handler can only capture effectively final locals, so this one-element
        // array carries the parsed JSON back out; it stays null unless a success callback stores
        // into it.
        final JSONObject[] result = new JSONObject[1];
        LogUtil.i(UploadHttp.class, "post " + url);
        // A new client is created for each call, so no connection settings or state carry over
        // between uploads.
        SyncHttpClient client = new SyncHttpClient();
        client.post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString);
                    // A missing or non-numeric code falls back to -1 and counts as a failure; for
                    // example {"code":1} and {} both leave the result null.
                    if (json.optInt("code", -1) == 0) {
                        result[0] = json;
                    } else {
                        LogUtil.i(UploadHttp.class, "post " + url + " answered " + responseString);
                    }
                } catch (JSONException e) {
                    // A body that is not JSON is only logged, and the result stays null.
                    LogUtil.i(UploadHttp.class, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // HTTP error statuses and network failures end here; nothing is thrown to the
                // caller, which sees null.
                LogUtil.i(UploadHttp.class, "post " + url + " onFailure statusCode:" + statusCode + " throwable:" + throwable);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // The listener is optional; without one, progress events are dropped.
                if (listener != null) {
                    listener.onProgress(bytesWritten, totalSize);
                }
            }
        });
        // SyncHttpClient finishes the request and its callbacks inside post, so result[0] has its
        // final value by this point.
        return result[0];
    }

    /**
     * 上传一张图片或一个文件
     *
     * @return 服务器返回的 URL；上传失败时返回 null
     */
    static String upload(Context context, String path, RequestParams params, ProgressListener listener) {
        JSONObject json = post(context, path, params, listener);
        JSONObject data = json == null ? null : json.optJSONObject("data");
        // A missing data object, a missing url and an empty url all become the empty string, which
        // isNull turns into null; for example {"code":0,"data":{}} returns null.
        String url = data == null ? "" : data.optString("url", "");
        return StringUtils.isNull(url) ? null : url;
    }
}
