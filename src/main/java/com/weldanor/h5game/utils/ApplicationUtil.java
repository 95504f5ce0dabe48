/*
 * Reads this app's versionCode and versionName from PackageManager and caches both in static
 * fields; each getter fills both caches.
 */
package com.weldanor.h5game.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class ApplicationUtil {

    /**
     * -1 means the code has not been read yet. A failed lookup stores 1, which is cached and
     * returned on every later call.
     */
    private static int sVersionCode = -1;
    private static String sVersionName = "";

    /**
     * 取得当前应用的版本号
     */

    public static int getVersionCode(Context context) {
        if (sVersionCode != -1) {
            return sVersionCode;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            sVersionCode = packageInfo.versionCode;
            sVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sVersionCode = 1;
        }
        return sVersionCode;
    }

    /**
     * 取得当前版本的版本名称
     *
     */

    public static String getVersionName(Context context) {
        // An empty cached name counts as unread, so after a failed lookup each call queries
        // PackageManager again.
        if (!TextUtils.isEmpty(sVersionName)) {
            return sVersionName;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            sVersionCode = packageInfo.versionCode;
            sVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sVersionName = "";
        }
        return sVersionName;

    }

}
