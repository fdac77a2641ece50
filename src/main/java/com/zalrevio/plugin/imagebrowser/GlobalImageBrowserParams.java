/*
 * Process-wide holder for the image browser's settings: one eagerly created instance whose three
 * values setParams replaces together and the getters read back. Each open therefore overwrites the
 * settings of the previous one.
 */
package com.zalrevio.plugin.imagebrowser;

import org.json.JSONObject;

/**
 * 图片浏览的全局参数，由 MImageBrowser 在每次打开浏览时设置。
 */
public class GlobalImageBrowserParams {

    private static final GlobalImageBrowserParams INSTANCE = new GlobalImageBrowserParams();

    private boolean saveOnlongPress;
    /**
     * 标题栏参数，不为空时显示保存按钮
     */
    private JSONObject toolbarParams;
    /**
     * 水印参数，为空时保存的图片不加水印
     */
    private WaterPhotoOptions waterPhotoOptions;

    private GlobalImageBrowserParams() {
    }

    public static GlobalImageBrowserParams getInstance() {
        return INSTANCE;
    }

    /**
     * Until the first call the flag is false and both objects are null.
     */
    public void setParams(boolean saveOnlongPress, JSONObject toolbarParams, WaterPhotoOptions waterPhotoOptions) {
        this.saveOnlongPress = saveOnlongPress;
        this.toolbarParams = toolbarParams;
        this.waterPhotoOptions = waterPhotoOptions;
    }

    /**
     * 长按是否可保存图片
     */
    public boolean SaveOnlongPress() {
        return saveOnlongPress;
    }

    public JSONObject getToolbarParams() {
        return toolbarParams;
    }

    public WaterPhotoOptions getWaterPhotoOptions() {
        return waterPhotoOptions;
    }
}
