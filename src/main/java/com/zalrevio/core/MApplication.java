package com.zalrevio.core;

import android.app.Application;

import com.zalrevio.ydgcxt.GxctApp;

/**
 * The app's Application: keeps the running instance for code without a Context and drives GxctApp.
 */
public class MApplication extends Application {

    private static Application application;

    private final GxctApp gxctApp = new GxctApp();

    public static Application getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        gxctApp.onCreate();
    }

    @Override
    public void onTerminate() {
        gxctApp.onTerminate();
        super.onTerminate();
    }
}
