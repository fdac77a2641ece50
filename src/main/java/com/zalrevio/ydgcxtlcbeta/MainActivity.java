/*
 * On creation it runs the asset copy, loads index.html from the release www path, opens
 * AdsActivity in application launch mode when a relative ad path is stored under "ads_path", and
 * asks for external storage access when read access is missing. Results for its own permission
 * request are passed on, one granted permission at a time, to the Cordova plug-in manager.
 */
package com.zalrevio.ydgcxtlcbeta;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.plugin.view.AdsActivity;
import com.zalrevio.ydgcxt.util.WWWUtil;
import com.zalrevio.ydgcxt.util.ZipUtil;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova host: releases the web bundle, shows a saved ad and loads the page.
 */
public class MainActivity extends CordovaActivity {

    private static final int STORAGE_REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This step comes before loadUrl because the page is read from the release path and not
        // from the assets.
        ZipUtil.copyAssetsZip2Release(this);
        loadUrl("file://" + WWWUtil.RELEASE_WWW_PATH + "/index.html");

        // 有保存的广告时，以直接启动模式打开广告页
        String adsPath = PrefsUtils.getString(this, "ads_path");
        if (!TextUtils.isEmpty(adsPath)) {
            Intent intent = new Intent(this, AdsActivity.class);
            intent.putExtra("launchModel", AdsActivity.APPLICATION_LAUNCH_MODEL);
            // The stored value is relative, for example "ads/ad.png", and it is made absolute
            // before it goes into the intent.
            intent.putExtra("ads_path", FileUtils.getAbsolutePath(adsPath));
            startActivity(intent);
        }

        // Only read access is checked, but read and write access are requested together.
        if (!cordovaInterface.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != STORAGE_REQUEST_CODE) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // Denied entries are not posted. The message id is the permission name and its
                // data is the grant result.
                appView.getPluginManager().postMessage(permissions[i], grantResults[i]);
            }
        }
    }
}
