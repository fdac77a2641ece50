/*
 * Shows a toast for the "toast" action when the first argument carries a non-empty "content". It
 * then answers success with {code:0, message:""}, or error with code -1 when the parameter is
 * invalid; any other action returns false.
 */
package com.zalrevio.ydgcxt.plugin;

import com.zalrevio.ydgcxt.util.StringUtils;
import com.zalrevio.ydgcxt.util.ToastUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MToast extends CordovaPlugin {

	public MToast() {
	}


	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
		// Unlike the sharing plugin, this starts false, so only the "toast" action is reported as
		// handled.
		boolean flag = false;
		if (action.equals("toast")) {
			JSONObject paramObj=args.optJSONObject(0);
			// This records whether the toast was shown, so the error callback below fires only
			// when it was not.
			boolean isParamValid=false;
			if(paramObj!=null){
				String content=paramObj.optString("content");
				if(!StringUtils.isNull(content)){
					isParamValid=true;
					ToastUtil.showToastDefault(cordova.getActivity(), content);
					if(callbackContext!=null){
						try {
							// A JSONException from building the reply is swallowed, so the caller
							// gets no answer in that case.
							callbackContext.success(buildCallBackNoDataNode(0, ""));
						}catch (JSONException e){}
					}
				}
			}
			if(!isParamValid&&callbackContext!=null){
				try {
					callbackContext.error(buildCallBackNoDataNode(-1, "参数错误"));
				}catch (JSONException e){}
			}
			// The action counts as handled even with bad parameters, because the error has already
			// been delivered through the callback.
			flag = true;
		}
		return flag;
	}

    /**
     * Builds the {code, message} reply object used for both success and error.
     */
    private JSONObject buildCallBackNoDataNode(int code, String message)
            throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("message", message);
        return jsonObject;
    }

	@Override
	public void onDestroy() {

	}
}
