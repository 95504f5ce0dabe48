package com.weldanor.h5game.utils;

import android.content.Context;
import android.content.Intent;

import com.weldanor.h5game.download.DownloadService;

public class DownloadManager {

    private static DownloadManager sinstance = null;
    private Context mContext;

    private DownloadManager(Context mContext){
        this.mContext = mContext;
    }

    public static DownloadManager getInstance(Context mContext){
        if(sinstance == null){
            sinstance = new DownloadManager(mContext);
        }
        return sinstance;
    }

    public void downloadFile(String downloadUrl, String savePath, boolean isWifiOnly){
        if(mContext != null){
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
