/*
 * Cordova plugin that adds the hosting activity to the app's activity stack on initialisation and
 * removes it on destroy. It runs FileChooseActivity.scanTencentDir at most once per plugin
 * instance: at start-up if storage read permission is already held, otherwise on the first message
 * whose id is the read or write storage permission. The scaned flag links these two paths.
 */
package com.zalrevio.ydgcxt.plugin;

import android.Manifest;

import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.ydgcxt.file.FileChooseActivity;
import com.zalrevio.ydgcxt.util.ActivityUtil;

public class MGcxtPlugin extends MCordovaPlugin {
    
    private boolean scaned = false;

    @Override
    protected void pluginInitialize() {
        ActivityUtil.getActivityManager().pushActivity(cordova.getActivity());
        
        // if has permission scan
        if (cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            L.d(TAG, "pluginInitialize() hasPermission called");
            scaned = true;
            FileChooseActivity.scanTencentDir(getContext());
        } else {
            L.d(TAG, "pluginInitialize() no Permission called");
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ((Manifest.permission.READ_EXTERNAL_STORAGE.equals(id)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(id))
                && !scaned) {
            L.d(TAG, "pluginInitialize() grant Permission called");
            scaned = true;
            FileChooseActivity.scanTencentDir(getContext());
        }
        return null;
    }

    @Override
    public void onDestroy() {
        ActivityUtil.getActivityManager().popActivity(cordova.getActivity());
    }
}
