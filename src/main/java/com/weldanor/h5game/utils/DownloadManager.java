/*
 * A process-wide singleton that starts DownloadService for a URL and a save path. Only the first
 * Context given to getInstance is kept; later ones are ignored.
 */
package com.weldanor.h5game.utils;

import android.content.Context;
import android.content.Intent;

import com.weldanor.h5game.download.DownloadService;

public class DownloadManager {

    private static DownloadManager sinstance = null;
    private Context mContext;

    private DownloadManager(Context context){
        this.mContext = context;
    }

    public static DownloadManager getInstance(Context context){
        if(sinstance == null){
            sinstance = new DownloadManager(context);
        }
        return sinstance;
    }

    public void downloadFile(String downloadUrl, String savePath, boolean isWifiOnly){
        if(mContext != null){
            // The network is checked here so the service is not started for nothing;
            // DownloadFileTask checks again when it actually runs.
            if (NetStateUtils.isHttpConnected(mContext) && (!isWifiOnly || (isWifiOnly && NetStateUtils.isWifiConnected(mContext)))){
                Intent intent = DownloadService.getDownloadFileIntent(mContext, downloadUrl, savePath,isWifiOnly);
                // 参数为空时不会生成Intent
                if (intent != null) {
                    mContext.startService(intent);
                }
            }
        }
    }

}
