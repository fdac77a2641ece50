/*
 * Hashes the ANDROID_ID setting with MD5 to get a fixed-length hex device key; a null ID is hashed
 * as the empty string.
 */
package com.zalrevio.ydgcxt.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备信息
 */
public class DeviceUtil {

    /**
     * 设备标识（ANDROID_ID）的 MD5
     */
    public static String getDeviceIdWithMD5(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return MD5Util.getMD5String(StringUtils.getNoneNullString(androidId));
    }
}
