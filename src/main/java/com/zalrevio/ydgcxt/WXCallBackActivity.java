/*
 * Handles the WeChat SDK's return to the app. It passes its launch intent to the shared IWXAPI
 * from ShareUtil. It then turns a share response into a success or an error on the CallbackContext
 * that ShareUtil stored when sending, and closes itself. ShareUtil.regist must have created the
 * API first; otherwise the activity closes at once.
 */
package com.zalrevio.ydgcxt;

import android.os.Bundle;
import android.view.Window;

import com.zalrevio.ydgcxt.plugin.MPay;
import com.zalrevio.ydgcxt.share.ShareUtil;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.apache.cordova.CallbackContext;

/**
 * Receives the WeChat share result (WeChat opens wxapi.WXEntryActivity) and relays it to the share callback.
 */
public class WXCallBackActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        IWXAPI wxApi = ShareUtil.getInstance().wxApi;
        // When the intent is not a WeChat result, handleIntent returns false and the activity
        // finishes without onResp being called.
        if (wxApi == null || !wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        CallbackContext callback = ShareUtil.getInstance().wxCallback;
        if (resp != null && callback != null) {
            LogUtil.i(getClass(), "errCode:" + resp.errCode + " errStr:" + resp.errStr);
            // WeChat codes 0 and -2 map to share codes 0 and -2; every other code becomes -3 with
            // WeChat's error text.
            if (resp.errCode == 0) {//成功
                callback.success(MPay.buildCallBackNoDataNode(0, "分享成功"));
            } else if (resp.errCode == -2) {//用户取消
                callback.error(MPay.buildCallBackNoDataNode(-2, "取消分享"));
            } else {
                callback.error(MPay.buildCallBackNoDataNode(-3, "分享失败:" + resp.errStr));
            }
        }
        finish();
    }
}
