/*
 * Process-wide singleton holding the application context, the current payment plugin and the
 * scanned file list. initAppData stores the context and initializes the ImageLoader singleton, so
 * it must run before getContext is used or images are loaded.
 */
package com.zalrevio.ydgcxt.util;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalrevio.ydgcxt.file.FileChooseBean;
import com.zalrevio.ydgcxt.plugin.MPay;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用级数据：Application 上下文、当前的支付插件、扫描到的文件列表
 */
public class MySoftDataManager {

    private static final MySoftDataManager instance = new MySoftDataManager();

    private Context context;
    private MPay payPlugin;
    /**
     * 文件选择的数据（分类行与文件行），由 FileUtil.getSpecificTypeOfFile 填充
     */
    private volatile List<FileChooseBean> fileDatas = new ArrayList<FileChooseBean>();

    private MySoftDataManager() {
    }

    public static MySoftDataManager getInstance() {
        return instance;
    }

    /**
     * 保存 Application 上下文，并以默认配置初始化 Universal Image Loader
     */
    public static void initAppData(Application application) {
        // The application context is stored rather than an activity's, so no activity is kept
        // alive by this singleton.
        instance.context = application.getApplicationContext();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(instance.context));
    }

    public Context getContext() {
        return context;
    }

    public void setPayPlugin(MPay payPlugin) {
        this.payPlugin = payPlugin;
    }

    public MPay getPayPlugin() {
        return payPlugin;
    }

    public List<FileChooseBean> getFileDatas() {
        return fileDatas;
    }

    /**
     * 扫描结束时整张列表替换，读的一方拿到的总是完整的列表
     */
    public void setFileDatas(List<FileChooseBean> fileDatas) {
        // The list is stored by reference, and volatile makes the swap visible to threads other
        // than the scanning one; readers keep whichever list they fetched.
        this.fileDatas = fileDatas;
    }
}
