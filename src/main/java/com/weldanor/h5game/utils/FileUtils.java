/*
 * Helpers for files: one takes a URL's last path segment as a file name, one gives the open-screen
 * ad image folder under the app cache, and one deletes a file or a whole directory tree.
 */
package com.weldanor.h5game.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    private static final String OPEN_SCREEN_AD_DIR = "openscreenad";

    /**
     * URL的最后一段路径作为文件名；空URL时为""
     */
    public static String getFileNameFromURl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }

    /**
     * 开屏广告图片目录，位于缓存目录下，可能被系统清空
     */
    public static String getOpenScreenADImagePath(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator + OPEN_SCREEN_AD_DIR;
    }

    /**
     * 删除文件，或目录及其中的全部内容
     */
    public static void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        // listFiles is null for a plain file, so the same method deletes single files; children go
        // first because File.delete fails on a non-empty directory, and failed deletes are
        // ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
