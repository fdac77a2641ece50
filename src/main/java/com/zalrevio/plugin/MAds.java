/*
 * Cordova actions for ad pages: savePath stores a relative ad path and its options in preferences,
 * or clears both when the path is empty. openAdPage launches AdsActivity on an existing file,
 * passing the path and options as intent extras. Both actions use the same two key names, ads_path
 * and the ads_opt constant, so the preference entries and the intent extras match.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.text.TextUtils;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.plugin.view.AdsActivity;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAds extends MCordovaPlugin {

    /**
     * Public so other classes can read the stored options under the same key.
     */
    public static final String PREFS_KEY_ADS_OPT = "ads_opt";

    private static final String ACTION_SAVE_PATH = "savePath";
    private static final String ACTION_OPENADPAGE_PATH = "openAdPage";

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        if (ACTION_SAVE_PATH.equals(action)) {
            String path = args.getString(0);
            // An empty path clears both keys together, so an options object is never left behind
            // without its path.
            if (TextUtils.isEmpty(path)) {
                PrefsUtils.remove(getContext(), "ads_path");
                PrefsUtils.remove(getContext(), PREFS_KEY_ADS_OPT);
            } else {

                if (!legalPath(path)) {
                    error(callbackContext, "路径不合法");
                    return true;
                }

                // The second argument is optional; a missing or non-object value is stored as {}
                // so the saved options are always valid JSON text.
                JSONObject obj = args.optJSONObject(1);
                if (obj == null)
                    obj = new JSONObject();
                PrefsUtils.putString(getContext(), "ads_path", path);
                PrefsUtils.putString(getContext(), PREFS_KEY_ADS_OPT, obj.toString());
            }
            success(callbackContext);
            return true;
        } else if (ACTION_OPENADPAGE_PATH.equals(action)) {
            // Unlike savePath, this path is turned into an absolute one by FileUtils and must name
            // an existing file.
            String path = FileUtils.getAbsolutePath(args.getString(0));
            if (TextUtils.isEmpty(path) || !FileUtils.isExistFile(path)) {
                error(callbackContext, "path为空或不存在");
                return true;
            } else {
                String opt = "";
                if (args.optJSONObject(1) != null) {
                    opt = args.optJSONObject(1).toString();
                }
                Intent intent = new Intent(cordova.getActivity(), AdsActivity.class);
                intent.putExtra("launchModel", 2);
                intent.putExtra(PREFS_KEY_ADS_OPT, opt);
                intent.putExtra("ads_path", path);
                VdsAgent.startActivity(cordova.getActivity(), intent);
                return true;
            }

        }
        return false;
    }

    /**
     * Rejects paths that begin with / and accepts only entries that exist under the app's files
     * directory, e.g. ads/a.png is checked as filesDir/ads/a.png.
     */
    private boolean legalPath(String path) {
        if (path.startsWith("/")) {
            return false;
        }
        return new File(getContext().getFilesDir(), path).exists();
    }
}
