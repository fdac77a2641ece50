/*
 * Shares a web page to QQ through the Tencent SDK and reports the outcome to a Cordova callback.
 * init must run first to create the Tencent instance that share uses. Each share replaces the
 * stored BaseUiListener. getBaseUiListener hands that listener out, so QQ's answer reaches the
 * listener of the latest share.
 */
package com.zalrevio.ydgcxt.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zalrevio.ydgcxt.plugin.MPay;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.apache.cordova.CallbackContext;

/**
 * QQ 分享：把网页分享给 QQ，结果经 BaseUiListener 回调给 JS。
 * QQ 的结果回到发起分享的 Activity 的 onActivityResult（MShare.onActivityResult 交给 Tencent.onActivityResultData）。
 */
public class QQShareHandler {

    private Tencent tencent;
    private BaseUiListener baseUiListener;

    void init(Context context, String appId) {
        tencent = Tencent.createInstance(appId, context);
    }

    void share(Activity activity, ShareContent shareContent, CallbackContext callbackContext) {
        Bundle params = new Bundle();
        // The default share type is a web page, which is why title, summary, target url and image
        // url are all filled in.
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, shareContent.title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareContent.description);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareContent.url);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, shareContent.previewImageURL);
        baseUiListener = new BaseUiListener(callbackContext);
        tencent.shareToQQ(activity, params, baseUiListener);
    }

    public BaseUiListener getBaseUiListener() {
        return baseUiListener;
    }

    /**
     * Maps QQ's outcome to the same codes the WeChat path uses: 0 for success, -2 for cancel, and
     * -3 with QQ's message for an error. Without a callback the outcome is only logged or dropped.
     */
    public static class BaseUiListener implements IUiListener {

        private final CallbackContext callbackContext;

        BaseUiListener(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        @Override
        public void onComplete(Object response) {
            LogUtil.i(getClass(), "onComplete:" + response);
            if (callbackContext != null) {
                callbackContext.success(MPay.buildCallBackNoDataNode(0, "分享成功"));
            }
        }

        @Override
        public void onError(UiError e) {
            LogUtil.i(getClass(), "onError:" + e.errorCode + " " + e.errorMessage);
            if (callbackContext != null) {
                callbackContext.error(MPay.buildCallBackNoDataNode(-3, "分享失败:" + e.errorMessage));
            }
        }

        @Override
        public void onCancel() {
            if (callbackContext != null) {
                callbackContext.error(MPay.buildCallBackNoDataNode(-2, "取消分享"));
            }
        }
    }
}
