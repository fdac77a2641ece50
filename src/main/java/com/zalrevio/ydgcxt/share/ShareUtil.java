/*
 * Keeps one lazily created instance that holds the QQ handler, the QQ app id and the WeChat API
 * once regist has stored both ids. It sends web-page shares to QQ or to WeChat moments or friends.
 * Each share first checks registration and then that the target app is installed, answering the
 * callback with -1 or -4 if either check fails. WeChat replies do not come back here. sendToWechat
 * stores the callback in wxCallback, and the activity that WeChat opens reads wxApi and wxCallback
 * to report the result.
 */
package com.zalrevio.ydgcxt.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrevio.ydgcxt.plugin.MDeviceInfo;
import com.zalrevio.ydgcxt.plugin.MPay;
import com.zalrevio.ydgcxt.util.ActivityUtil;
import com.zalrevio.ydgcxt.util.MySoftDataManager;
import com.zalrevio.ydgcxt.util.StringUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.cordova.CallbackContext;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * 分享工具：QQ、微信朋友圈、微信好友。
 * regist 收到的 keys 按顺序是 [QQ appId, 微信 appId]，保存后供之后的分享使用；未注册时分享回调错误。
 * 微信的分享结果由 WXEntryActivity（WXCallBackActivity）交给 wxCallback。
 */
public class ShareUtil {

    private static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";
    private static final int THUMB_SIZE = 150;

    private static ShareUtil instance;

    private final QQShareHandler qqShareHandler = new QQShareHandler();
    private String qqAppId;
    public IWXAPI wxApi;
    public CallbackContext wxCallback;

    private ShareUtil() {
    }

    /**
     * synchronized so two first calls from different threads cannot each create an instance.
     */
    public static synchronized ShareUtil getInstance() {
        if (instance == null) {
            instance = new ShareUtil();
        }
        return instance;
    }

    public void regist(ArrayList<String> keys, CallbackContext callbackContext) {
        // keys must hold the QQ id and then the WeChat id; entries beyond the second are ignored.
        if (keys == null || keys.size() < 2) {
            callbackContext.error(MPay.buildCallBackNoDataNode(-1, "参数不合法"));
            return;
        }
        Context context = MySoftDataManager.getInstance().getContext();
        qqAppId = keys.get(0);
        qqShareHandler.init(context, qqAppId);
        String wxAppId = keys.get(1);
        IWXAPI api = WXAPIFactory.createWXAPI(context, wxAppId);
        // wxApi is assigned only after registerApp, and a non-null wxApi is what shareToWechat
        // treats as registered.
        api.registerApp(wxAppId);
        wxApi = api;
        callbackContext.success(MPay.buildCallBackNoDataNode(0, "注册成功"));
    }

    public void shareToQQ(CallbackContext callbackContext, ShareContent shareContent) {
        // qqAppId serves as the registered flag for QQ, and only regist sets it.
        if (qqAppId == null) {
            callbackContext.error(MPay.buildCallBackNoDataNode(-1, "未注册"));
        } else if (!MDeviceInfo.isInstalled(QQ_PACKAGE_NAME)) {
            callbackContext.error(MPay.buildCallBackNoDataNode(-4, "未安装QQ"));
        } else {
            // The QQ share is started from whichever activity is currently on top.
            qqShareHandler.share(ActivityUtil.getActivityManager().getTopActivity(), shareContent, callbackContext);
        }
    }

    public void shareToWechatMoments(CallbackContext callbackContext, ShareContent shareContent) {
        shareToWechat(callbackContext, shareContent, SendMessageToWX.Req.WXSceneTimeline);
    }

    public void shareToWechatFriends(CallbackContext callbackContext, ShareContent shareContent) {
        shareToWechat(callbackContext, shareContent, SendMessageToWX.Req.WXSceneSession);
    }

    private void shareToWechat(final CallbackContext callbackContext, ShareContent shareContent, final int scene) {
        if (wxApi == null) {
            callbackContext.error(MPay.buildCallBackNoDataNode(-1, "未注册"));
            return;
        }
        if (!wxApi.isWXAppInstalled()) {
            callbackContext.error(MPay.buildCallBackNoDataNode(-4, "未安装微信"));
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareContent.url;
        final WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = webpage;
        message.title = shareContent.title;
        message.description = shareContent.description;
        // Without a preview image the message is sent at once, with no thumbnail.
        if (StringUtils.isNull(shareContent.previewImageURL)) {
            sendToWechat(callbackContext, message, scene);
            return;
        }
        // 预览图下载后缩成缩略图再分享；下载失败则不带缩略图
        ImageLoader.getInstance().loadImage(shareContent.previewImageURL, new ImageSize(THUMB_SIZE, THUMB_SIZE),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // This runs after the image has loaded, so the callback is stored and the
                        // request sent only now, after shareToWechat has already returned.
                        message.thumbData = toThumbData(loadedImage);
                        sendToWechat(callbackContext, message, scene);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A failed download still sends the share, just without thumbData.
                        sendToWechat(callbackContext, message, scene);
                    }
                });
    }

    private void sendToWechat(CallbackContext callbackContext, WXMediaMessage message, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = message;
        req.scene = scene;
        // Only the latest callback is kept, so if a second share is sent before WeChat replies,
        // that share's callback receives the reply.
        wxCallback = callbackContext;
        wxApi.sendReq(req);
    }

    private static byte[] toThumbData(Bitmap bitmap) {
        // Scales so the longer side is at most THUMB_SIZE and never enlarges. A 600x300 bitmap
        // gets scale 0.25 and becomes 150x75, while a 100x80 bitmap keeps scale 1.
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Math.max keeps each side at least one pixel. A 3000x5 bitmap has scale 0.05, so its
        // height of 0.25 rounds to 0 and is raised to 1.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    public QQShareHandler getQqShareHandler() {
        return qqShareHandler;
    }
}
