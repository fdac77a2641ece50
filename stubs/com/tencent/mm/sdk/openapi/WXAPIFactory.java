/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is not served. It plays WeChat too:
 * "installed?" is a real PackageManager look-up of com.tencent.mm; sendReq answers at once the way WeChat
 * does, with an Intent to the app's <applicationId>.wxapi.WXPayEntryActivity (pay) or
 * .wxapi.WXEntryActivity (anything else), which handleIntent reads back into a BaseResp.
 * The answer is always "cancelled by the user" (errCode -2), so nothing is ever paid.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String EXTRA_ERR_CODE = "stand_in_wx_err_code";
    private static final String EXTRA_ERR_STR = "stand_in_wx_err_str";

    private static final int ANSWER_CODE = -2;
    private static final String ANSWER_STR = "user cancelled";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInApi(context.getApplicationContext());
    }

    private static class StandInApi implements IWXAPI {

        private final Context context;

        StandInApi(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled()) {
                return false;
            }
            String entry = req instanceof PayReq ? "WXPayEntryActivity" : "WXEntryActivity";
            Intent answer = new Intent();
            answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi." + entry);
            answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            answer.putExtra(EXTRA_ERR_CODE, ANSWER_CODE);
            answer.putExtra(EXTRA_ERR_STR, ANSWER_STR);
            context.startActivity(answer);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (!intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            handler.onResp(resp);
            return true;
        }
    }
}
