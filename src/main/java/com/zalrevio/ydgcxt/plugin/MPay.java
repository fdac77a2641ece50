/*
 * Cordova plugin that starts payments through the Alipay and WeChat SDKs. initialize creates and
 * registers the WeChat API and hands this instance to MySoftDataManager. execute then records the
 * caller's callback, checks that the matching app is installed and validates the first argument.
 * Alipay payment runs on the pool thread, and its result status is mapped to success or error
 * replies. WeChat payment only sends a request built from the arguments, and this file sends no
 * reply for it once the request is sent.
 */
package com.zalrevio.ydgcxt.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.util.MySoftDataManager;
import com.zalrevio.ydgcxt.util.StringUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPay extends CordovaPlugin {

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Package name checked through MDeviceInfo.isInstalled before any Alipay call; when the app is
     * missing, the caller gets code -4.
     */
    private final String ALIPAY_PACKGENAME = "com.eg.android.AlipayGphone";
    public IWXAPI msgApi;
    /**
     * Overwritten by every execute call whatever the action, so it always holds the latest
     * caller's callback.
     */
    public CallbackContext payCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        initWXApi(cordova.getActivity());
        MySoftDataManager.getInstance().setPayPlugin(this);

    }

    private void initWXApi(Context context) {
        msgApi = WXAPIFactory.createWXAPI(context, WX_APP_ID);
        msgApi.registerApp(WX_APP_ID);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.payCallback = callbackContext;
        boolean bool = false;

        if (action.equals("alipay")) {
            bool = true;

            if (!MDeviceInfo.isInstalled(ALIPAY_PACKGENAME)) {
                if (callbackContext != null) {
                    callbackContext.error(buildCallBackNoDataNode(-4, "未安装支付宝"));
                }
            } else {
                JSONObject paramObj = args.optJSONObject(0);
                if (paramObj != null) {
                    // The order string comes from the data key; an absent key, or a value that
                    // StringUtils.isNull rejects, is answered with code -1.
                    final String data = paramObj.optString("data", "");
                    if (StringUtils.isNull(data)) {
                        if (callbackContext != null) {
                            callbackContext.error(buildCallBackNoDataNode(-1, "参数不合法"));
                        }
                    } else {
                        // PayTask.pay blocks until the payment flow returns, so it runs on the
                        // pool thread.
                        cordova.getThreadPool().submit(new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(cordova.getActivity());
                                String result = alipay.pay(data, true);
                                LogUtil.i(getClass(), "result=" + result);
                                PayResult payResult = new PayResult(result);
                                LogUtil.i(getClass(), "payResult=" + payResult);
                                String resultStatus = payResult.getResultStatus();

                                // Status mapping: 9000 answers success with code 0, and 6001
                                // answers error -2. For 8000 no reply is sent. Every other status
                                // answers error -3 with the status appended to the message.
                                if (TextUtils.equals(resultStatus, "9000")) {//支付成功
                                    if (callbackContext != null)
                                        callbackContext.success(buildCallBackNoDataNode(0, "支付成功"));
                                } else if (TextUtils.equals(resultStatus, "6001")) {//交易取消
                                    if (callbackContext != null)
                                        callbackContext.error(buildCallBackNoDataNode(-2, "取消支付:" + resultStatus));
                                } else if (TextUtils.equals(resultStatus, "8000")) {//支付结果确认中

                                } else {
                                    if (callbackContext != null)
                                        callbackContext.error(buildCallBackNoDataNode(-3, "支付失败:" + resultStatus));
                                }
                            }
                        });
                    }
                } else {
                    if (callbackContext != null) {
                        callbackContext.error(buildCallBackNoDataNode(-1, "参数不合法"));
                    }
                }
            }
        } else if (action.equals("wechat")) {
            bool = true;

            // msgApi is created in initialize, so this check needs initialize to have run first.
            if (!msgApi.isWXAppInstalled()) {
                if (callbackContext != null) {
                    callbackContext.error(buildCallBackNoDataNode(-4, "未安装微信"));
                }
            } else {
                final JSONObject paramObj = args.optJSONObject(0);
                if (paramObj != null) {
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            sendWXPayReq(msgApi, paramObj);
                        }
                    });
                } else {
                    if (callbackContext != null) {
                        callbackContext.error(buildCallBackNoDataNode(-1, "参数不合法"));
                    }
                }
            }
        }

        return bool;
    }

    private void sendWXPayReq(IWXAPI api, JSONObject payObj) {
        // Nothing is sent when either the API or the arguments are null.
        if (api != null && payObj != null) {
            PayReq request = new PayReq();
            request.appId = WX_APP_ID;
            request.partnerId = StringUtils.getNoneNullString(payObj.optString("mch_id"));
            request.prepayId = StringUtils.getNoneNullString(payObj.optString("prepay_id"));
            // Fixed package value. The other fields are copied from the keys mch_id, prepay_id,
            // nonce_str, timestamp and app_sign, and missing keys become empty strings.
            request.packageValue = "Sign=WXPay";
            request.nonceStr = StringUtils.getNoneNullString(payObj.optString("nonce_str"));
            request.timeStamp = StringUtils.getNoneNullString(payObj.optString("timestamp"));
            request.sign = StringUtils.getNoneNullString(payObj.optString("app_sign"));

            api.sendReq(request);
        }
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Static and never throws: a JSONException is only printed, and the object is returned with
     * whichever keys were already set.
     */
    public static JSONObject buildCallBackNoDataNode(int code, String message) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("code", code);
            jsonObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
