/*
 * A started service that runs DownloadFileTask jobs on its own two-thread pool.
 * getDownloadFileIntent packs the URL, path and Wi-Fi flag into extras. onStartCommand unpacks
 * them and submits a wrapper that calls stopSelf(startId) after each download. The service refuses
 * binding.
 */
package com.weldanor.h5game.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();
    public static final int WHAT_CLOSE_SERVICE = 1;
    private final ExecutorService mFileDownloadEx;
    private final static String EXTRA_FILE_URL = "file_url";
    private final static String EXTRA_FILE_PATH = "file_path";
    private final static String EXTRA_NET_TYPE = "network_type";


    public DownloadService() {
        this.mFileDownloadEx = buildDownloadExecutor();

    }

    @SuppressLint("NewApi")
    private static ExecutorService buildDownloadExecutor() {

        // Core and maximum size are both 2; the unbounded queue makes extra downloads wait instead
        // of being rejected.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(2,
                2, 10L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // Idle core threads end after 10 seconds, so the pool holds no threads between downloads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String fileUrl = intent.getStringExtra(EXTRA_FILE_URL);
            final String fileName = intent.getStringExtra(EXTRA_FILE_PATH);
            // An intent with an empty URL or path starts no task.
            if (!TextUtils.isEmpty(fileUrl) && !TextUtils.isEmpty(fileName)) {
                final boolean isWifiOnly = intent.getBooleanExtra(EXTRA_NET_TYPE, false);
                startDownloadFileTask(fileUrl, fileName,isWifiOnly, startId);
            }
        }
        // 当Service在运行时被杀掉了,不自动重启
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns null when the context is null or either string is empty, so callers must check the
     * result.
     */
    public static Intent getDownloadFileIntent(Context context, @NonNull String networkUrl,@NonNull String fileName,boolean isWifiOnly) {
        if (context != null && !TextUtils.isEmpty(networkUrl) && !TextUtils.isEmpty(fileName)) {
            Intent downloadIntent = new Intent(context, DownloadService.class);
            downloadIntent.putExtra(EXTRA_FILE_URL, networkUrl);
            downloadIntent.putExtra(EXTRA_FILE_PATH, fileName);
            downloadIntent.putExtra(EXTRA_NET_TYPE,isWifiOnly);
            return downloadIntent;
        }
        return null;
    }


    private void startDownloadFileTask(String fileUrl, String fileName, boolean isWifiOnly, final int startId) {

        final DownloadFileTask downloadFileTask = new DownloadFileTask(DownloadService.this, fileUrl, fileName,isWifiOnly);
        try{
            mFileDownloadEx.submit(new Runnable() {
                @Override
                public void run() {
                    downloadFileTask.run();
                    // stopSelf(startId) stops the service only if startId belongs to the latest
                    // start request, so a download finishing while a newer request is pending
                    // keeps the service running.
                    stopSelf(startId);
                }
            });
        } catch (Exception e) {
            // Submission can throw, e.g. RejectedExecutionException after a shutdown; the
            // exception is only logged.
            e.printStackTrace();
        }
    }
}
