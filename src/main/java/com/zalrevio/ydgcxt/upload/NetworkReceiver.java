/*
 * Listens for connectivity changes while it is registered through registerReceiver, and starts the
 * upload services through MUpload when a change arrives and a connected network is active.
 * Registering and unregistering must be paired on the same Context, because unregistering a
 * receiver that is not registered throws.
 */
package com.zalrevio.ydgcxt.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrevio.ydgcxt.plugin.MUpload;
import com.zalrevio.ydgcxt.util.LogUtil;

/**
 * 网络状态监听：由每个界面注册和注销；网络恢复连接时重新启动数据上传。
 */
public class NetworkReceiver extends BroadcastReceiver {

    public NetworkReceiver() {
    }

    public void registerReceiver(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unRegisterReceiver(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //注册时收到的是当前网络状态（粘性广播），不是网络恢复
        if (isInitialStickyBroadcast()) {
            return;
        }
        // Any connectivity broadcast that finds a connected network starts the uploads, including
        // a switch from one network to another.
        if (isNetworkConnected(context)) {
            LogUtil.i(getClass(), "network connected, start upload");
            MUpload.startUploadService();
        }
    }

    /**
     * 网络是否已连接
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
