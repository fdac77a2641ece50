/*
 * Plain helper, not an Application subclass, so the host must call its onCreate and onTerminate.
 * It starts the Sugar ORM context before loading app data and terminates that context at shutdown.
 */
package com.zalrevio.ydgcxt;

import com.zalrevio.core.L;
import com.zalrevio.core.MApplication;
import com.zalrevio.ydgcxt.util.MySoftDataManager;
import com.orm.SugarContext;

public class GxctApp {

    private static final String TAG = "GxctApp";

    public void onCreate() {
        L.d(TAG, "onCreate() called");
        SugarContext.init(MApplication.getApplication());
        MySoftDataManager.initAppData(MApplication.getApplication());
    }

    public void onTerminate() {
        L.d(TAG, "onTerminate() called");
        SugarContext.terminate();
    }


}
