/*
 * Receives the WeChat SDK callback for a payment and passes its intent to the pay plugin's IWXAPI,
 * with this activity as the handler. The outcome is then reported through the plugin's
 * payCallback. The plugin comes from MySoftDataManager and must hold msgApi before this screen
 * opens. Once onResp runs, the activity finishes, so it shows no screen of its own.
 */
package com.zalrevio.ydgcxt.wxapi;

import android.os.Bundle;
import android.view.Window;

import com.zalrevio.ydgcxt.BaseActivity;
import com.zalrevio.ydgcxt.plugin.MPay;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.util.MySoftDataManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	
	private MPay pay ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		pay = MySoftDataManager.getInstance().getPayPlugin();
		// With no plugin or no API object, or an intent that is not dispatched, onResp is never
		// called and the screen closes at once.
		boolean handled = false;
		if(pay != null){
			IWXAPI msgApi = pay.msgApi;
			if(msgApi != null){
				handled = msgApi.handleIntent(getIntent(), this);
			}
		}
		if(!handled){
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		
		if (resp != null
				&& pay != null
				&& pay.payCallback != null) {		
			
			LogUtil.i(getClass(), "errCode:"+resp.errCode+" errStr:"+resp.errStr);
			// A cancel (-2) is reported through success with code -2, not through error; every
			// other nonzero code becomes error with code -3.
			if(resp.errCode ==0){//成功
				pay.payCallback.success(MPay.buildCallBackNoDataNode(0, "支付成功"));
			}else if(resp.errCode == -2){//用户点击取消按钮
				pay.payCallback.success(MPay.buildCallBackNoDataNode(-2,"取消支付"));
			}else{//其他错误
				pay.payCallback.error(MPay.buildCallBackNoDataNode(-3,"支付失败"));
			}
		
		}
		finish();
		
	}
	
}
