// Stand-in for the GrowingIO analytics SDK (not served): started once with the application,
// it records each tracked event as a log line instead of sending it.
package com.growingio.android.sdk.collection;

import android.app.Application;
import android.util.Log;

import org.json.JSONObject;

public class GrowingIO {

    private static final String TAG = "GrowingIO";
    private static GrowingIO instance;

    private GrowingIO() {
    }

    public static void startWithConfiguration(Application application, Configuration configuration) {
        if (instance == null) {
            instance = new GrowingIO();
            Log.i(TAG, "started");
        }
    }

    public static GrowingIO getInstance() {
        return instance;
    }

    public void track(String eventId, JSONObject props) {
        Log.i(TAG, "track " + eventId + " " + props);
    }
}
