package com.zalrevio.core;

import com.zalrevio.ydgcxtlcbeta.BuildConfig;

/**
 * 构建环境: read from the build type of the app's BuildConfig.
 */
public class MBuildConfig {

    public static boolean isRelease() {
        return "release".equals(BuildConfig.BUILD_TYPE);
    }

    public static boolean isRemote() {
        return "remote".equals(BuildConfig.BUILD_TYPE);
    }

    public static boolean isBeta() {
        return "beta".equals(BuildConfig.BUILD_TYPE);
    }
}
