/*
 * Base activity that adds each instance to an activity stack and gives it its own network receiver
 * on create, undoing both on destroy. Whenever a stop leaves the app in the background, it starts
 * the upload service.
 */
package com.zalrevio.ydgcxt;

import android.app.Activity;
import android.os.Bundle;

import com.zalrevio.ydgcxt.plugin.MUpload;
import com.zalrevio.ydgcxt.upload.NetworkReceiver;
import com.zalrevio.ydgcxt.util.ActivityUtil;

public class BaseActivity extends Activity {

    private NetworkReceiver networkReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.getActivityManager().pushActivity(this);

        networkReceiver = new NetworkReceiver();
        networkReceiver.registerReceiver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        /*
        程序推到后台或在后台运行时，启动数据上传
         */
        if (!ActivityUtil.isAppOnForeground(this)) {
            MUpload.startUploadService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityUtil.getActivityManager().popActivity(this);

        networkReceiver.unRegisterReceiver(this);
    }
}
