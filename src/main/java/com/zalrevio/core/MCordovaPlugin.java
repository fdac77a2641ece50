/*
 * Subclasses override onExecute, whose default returns false so an unknown action is reported as
 * not handled. They may throw MArgumentException to have the shared catch answer with an error
 * reply. Every reply is built by one private builder, so success, error and event payloads keep
 * the same JSON shape.
 */
package com.zalrevio.core;

import android.content.Context;

import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件基类: execute hands the call on to onExecute. Answers use the plug-ins' common form
 * {"code":..,"message":..[,"data":..]}: 0 for success, -1 for an error, the event code for callback.
 */
public abstract class MCordovaPlugin extends CordovaPlugin {

    public String TAG = getClass().getSimpleName();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            return onExecute(action, args, callbackContext);
        } catch (MArgumentException e) {
            // Returning true reports the action as handled; the script receives
            // {"code":-1,"message":"参数错误"} through its error callback.
            error(callbackContext, "参数错误");
            return true;
        }
    }

    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException, MArgumentException {
        return false;
    }

    public Context getContext() {
        return cordova.getActivity().getApplicationContext();
    }

    public void success(CallbackContext callbackContext) {
        callbackContext.success(buildJson(0, "", null));
    }

    public void error(CallbackContext callbackContext, String message) {
        error(callbackContext, getErrJson(message));
    }

    public void error(CallbackContext callbackContext, JSONObject errJson) {
        callbackContext.error(errJson);
    }

    public JSONObject getErrJson(String message) {
        return buildJson(-1, message, null);
    }

    /**
     * Sends an event (code = event type) with its data; keepCallback keeps the script's callback open.
     */
    public void callback(int type, CallbackContext callbackContext, boolean keepCallback, Object data) {
        // E.g. callback(2, ctx, true, obj) sends {"code":2,"message":"","data":obj} with OK status
        // and leaves the script's callback open for later events.
        PluginResult result = new PluginResult(PluginResult.Status.OK, buildJson(type, "", data));
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    private JSONObject buildJson(int code, String message, Object data) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
            // putOpt skips a null value, so success and error replies carry no data key.
            json.putOpt("data", data);
        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned.
            L.e(TAG, e.getMessage());
        }
        return json;
    }
}
