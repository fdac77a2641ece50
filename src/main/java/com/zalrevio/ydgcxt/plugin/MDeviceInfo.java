/*
 * Cordova plugin whose execute answers the getDeviceInfo action with one JSON object of device, OS
 * and app details, taken from the Build constants and helper utilities using the context held by
 * MySoftDataManager. It also offers two static helpers usable without a plugin instance:
 * getPackageInfo looks up a package and yields null when it is absent, and isInstalled turns that
 * lookup into a boolean.
 */
package com.zalrevio.ydgcxt.plugin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalrevio.ydgcxt.util.DensityUtils;
import com.zalrevio.ydgcxt.util.DeviceUtil;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.util.MyAppUtil;
import com.zalrevio.ydgcxt.util.MySoftDataManager;
import com.zalrevio.ydgcxt.util.StringUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取设备信息插件
 */
public class MDeviceInfo extends CordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // Only getDeviceInfo is handled; any other action returns false.
        boolean isHandled = false;
        if (action.equals("getDeviceInfo")) {
            JSONObject jsonObject = new JSONObject();
            // Any JSONException while filling the object sends its text through the error callback
            // instead of a partial result.
            try {
                jsonObject.put("deviceId", DeviceUtil.getDeviceIdWithMD5(MySoftDataManager.getInstance()
                        .getContext()));
                jsonObject.put("appId", MyAppUtil.getPackageName(MySoftDataManager.getInstance()
                        .getContext()));
                jsonObject.put("osVersion", Build.VERSION.RELEASE);
                jsonObject.put("phoneType", "android");
                jsonObject.put("deviceName", Build.MODEL);
                jsonObject.put("brand", Build.BRAND);
                jsonObject.put("manufacturer", Build.MANUFACTURER);
                // Formatted as width*height, for example 1080*1920 for a screen 1080 wide and 1920
                // high.
                jsonObject.put("resolution", DensityUtils.getScreenWidth() + "*" + DensityUtils.getScreenHeight());
                jsonObject.put("appVersionName", MyAppUtil.getVersionName());
                jsonObject.put("appVersionCode", MyAppUtil.getVersionCode());
                LogUtil.i(getClass(), jsonObject.toString());
                callbackContext.success(jsonObject);
            } catch (JSONException e) {
                callbackContext.error(e.toString());
            }
            isHandled = true;
        }
        return isHandled;
    }

    /**
     * Returns null both when packageManager is null and when the package is not found, printing
     * the NameNotFoundException rather than throwing it; flags 0 asks for no extra package
     * details.
     */
    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName) {
        PackageInfo pinfo = null;
        if (packageManager != null) {
            try {
                pinfo = packageManager.getPackageInfo(
                        StringUtils.getNoneNullString(packageName), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return pinfo;
    }

    /**
     * True only when getPackageInfo finds the package through the PackageManager of the context
     * held by MySoftDataManager.
     */
    public static boolean isInstalled(String packageName) {
        PackageManager packageManager = MySoftDataManager.getInstance()
                .getContext().getPackageManager();
        final PackageInfo pinfo = getPackageInfo(packageManager, packageName);
        return pinfo != null;
    }

    @Override
    public void onDestroy() {

    }
}
