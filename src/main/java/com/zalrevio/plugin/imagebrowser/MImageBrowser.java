/*
 * Opens the image pager for the JS "show" action. It turns the url array into parcelable MediaObj
 * items, reads the optional settings object, and starts ImagePagerActivity at the requested index.
 * The save, toolbar and watermark settings do not travel in the intent. They are stored in the
 * GlobalImageBrowserParams singleton before the activity starts, so the pager sees whatever the
 * latest call set. MediaObj carries one url string across the intent parcel.
 */
package com.zalrevio.plugin.imagebrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zalrevio.core.MCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 图片浏览插件：在 ImagePagerActivity 中从指定位置浏览一组图片（网络地址或本地路径）。
 * <p>
 * action "show", args: [urls, index, opt]
 * <ul>
 * <li>urls: 图片地址数组</li>
 * <li>index: 打开时显示第几张，从 0 开始</li>
 * <li>opt (可选): {saveOnLongPress: boolean, toolbarParams: object（有则显示保存按钮）,
 * waterPhotoOptions: {text, text_vertical_orient, textColor, text_horizontal_orient, textBackground}}</li>
 * </ul>
 */
public class MImageBrowser extends MCordovaPlugin {

    private static final String ACTION_SHOW = "show";

    /**
     * Returns true for "show", even when it reports an error for missing urls, so Cordova treats
     * the call as handled; any other action returns false.
     */
    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (ACTION_SHOW.equals(action)) {
            JSONArray urls = args.optJSONArray(0);
            // A missing first argument and an empty array both end here, before any MediaObj is
            // built or any activity is started.
            if (urls == null || urls.length() == 0) {
                error(callbackContext, "urls为空");
                return true;
            }
            ArrayList<MediaObj> medias = new ArrayList<MediaObj>();
            for (int i = 0; i < urls.length(); i++) {
                // Each url passes through toUri, so a local path reaches the pager with a file
                // scheme.
                medias.add(new MediaObj(toUri(urls.getString(i))));
            }
            // Without an options object an empty one is used, so the defaults below apply: no save
            // on long press, no toolbar and no watermark.
            JSONObject opt = args.optJSONObject(2);
            if (opt == null) {
                opt = new JSONObject();
            }
            WaterPhotoOptions waterPhotoOptions = null;
            JSONObject water = opt.optJSONObject("waterPhotoOptions");
            if (water != null) {
                // optString yields an empty string for a missing key, so each watermark field is
                // non-null once the watermark object is present.
                waterPhotoOptions = new WaterPhotoOptions();
                waterPhotoOptions.text = water.optString("text");
                waterPhotoOptions.text_vertical_orient = water.optString("text_vertical_orient");
                waterPhotoOptions.textColor = water.optString("textColor");
                waterPhotoOptions.text_horizontal_orient = water.optString("text_horizontal_orient");
                waterPhotoOptions.textBackground = water.optString("textBackground");
            }
            // Every call replaces the options of the previous one.
            GlobalImageBrowserParams.getInstance().setParams(opt.optBoolean("saveOnLongPress", false),
                    opt.optJSONObject("toolbarParams"), waterPhotoOptions);

            Activity activity = cordova.getActivity();
            Intent intent = new Intent(activity, ImagePagerActivity.class);
            intent.putParcelableArrayListExtra(ImagePagerActivity.EXTRA_MEDIAS, medias);
            // A missing or non-numeric index falls back to 0, the first image; it is not checked
            // against the list size here.
            intent.putExtra(ImagePagerActivity.EXTRA_INDEX, args.optInt(1, 0));
            VdsAgent.startActivity(activity, intent);
            // Success is reported as soon as the activity is started, not when the user leaves the
            // browser.
            success(callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Universal Image Loader needs a scheme, so a bare local path becomes a file:// URI.
     */
    private static String toUri(String url) {
        if (url.startsWith("/")) {
            return "file://" + url;
        }
        return url;
    }

    /**
     * 一张图片
     */
    public static class MediaObj implements Parcelable {
        private String imgUrl;

        public MediaObj(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        /**
         * Rebuilds an item from a parcel and must read fields in the same order that writeToParcel
         * writes them.
         */
        protected MediaObj(Parcel in) {
            imgUrl = in.readString();
        }

        /**
         * http/ftp 地址，或本地文件 URI
         */
        public String getImgUrl() {
            return imgUrl;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imgUrl);
        }

        /**
         * Required by Parcelable so the list can be rebuilt from the intent extra on the pager's
         * side.
         */
        public static final Creator<MediaObj> CREATOR = new Creator<MediaObj>() {
            @Override
            public MediaObj createFromParcel(Parcel in) {
                return new MediaObj(in);
            }

            @Override
            public MediaObj[] newArray(int size) {
                return new MediaObj[size];
            }
        };
    }
}
