/*
 * Keeps a singleton stack of live activities: callers push one when it starts and pop it when it
 * ends, and the top is the most recently pushed one still present. popActivity removes the
 * matching entry wherever it sits, so activities need not finish in stack order. isAppOnForeground
 * does not use the stack; it asks the system for running processes instead.
 */
package com.zalrevio.ydgcxt.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;
import java.util.Stack;

/**
 * 活动栈管理：记录存活的 Activity（BaseActivity 的子类和 Cordova 主界面），并判断应用是否在前台。
 */
public class ActivityUtil {

    private static final ActivityUtil instance = new ActivityUtil();

    /**
     * getActivities hands out this same instance rather than a copy, so callers that change it
     * change the manager's state.
     */
    private final Stack<Activity> activities = new Stack<Activity>();

    private ActivityUtil() {
    }

    public static ActivityUtil getActivityManager() {
        return instance;
    }

    public void pushActivity(Activity activity) {
        activities.push(activity);
    }

    public void popActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 栈顶的 Activity；栈为空时返回 null
     */
    public Activity getTopActivity() {
        if (activities.isEmpty()) {
            return null;
        }
        return activities.lastElement();
    }

    public Stack<Activity> getActivities() {
        return activities;
    }

    /**
     * 本应用的进程是否处于前台
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null, which is treated as being in the background.
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process whose name equals the package name counts, so a separate process with
            // a suffixed name does not.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }
}
