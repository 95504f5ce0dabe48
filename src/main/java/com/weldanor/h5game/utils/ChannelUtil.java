/*
 * Reads the install channel that the manifest stores as the application's CHANNEL meta-data, and
 * falls back to an empty string when it is absent or cannot be read.
 */
package com.weldanor.h5game.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtil {

    private static final String KEY_CHANNEL = "CHANNEL";

    /**
     * 取得渠道号，即manifest中application的meta-data CHANNEL；没有时为""
     */
    public static String getChannelStr(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all, and getString gives
            // null when CHANNEL is missing or holds a non-string value, so both cases fall through
            // to "".
            if (info.metaData != null) {
                String channel = info.metaData.getString(KEY_CHANNEL);
                if (channel != null) {
                    return channel;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
