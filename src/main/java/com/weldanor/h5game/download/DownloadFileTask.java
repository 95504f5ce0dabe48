/*
 * Downloads one URL to one local file on the thread that calls run, which here is a
 * DownloadService pool thread. run checks connectivity first, and Wi-Fi too when required, then
 * holds a partial wake lock around runInternal. runInternal builds a Retrofit client and
 * subscribes to a streaming download; onNext passes the body to writeResponseBodyToDisk. That
 * method deletes any old file, creates the file and its parent directories, then copies the stream
 * in 4096-byte chunks. Failures at each stage are only logged, so the caller gets no result.
 */
package com.weldanor.h5game.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;
import android.os.WorkSource;
import android.text.TextUtils;

import com.weldanor.h5game.net.HttpService;
import com.weldanor.h5game.utils.NetStateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.Observable;
import rx.Subscriber;

/**
 * 功能描述：下载文件的任务
 */
public class DownloadFileTask implements Runnable {

    private static final String TAG = DownloadFileTask.class.getSimpleName();
    private static final ExecutorService RELEASE_EXECUTOR = Executors.newSingleThreadExecutor();
    private String mUrl;
    private String mFileName;
    private boolean isWifiOnly;
    private final Context mContext;

    public static final String KEY_POST_PARAMS = "post_params";

    public DownloadFileTask(Context context, String url, String fileName, boolean isWifiOnly) {
        this.mContext = context;
        this.mUrl = url;
        this.mFileName = fileName;
        this.isWifiOnly = isWifiOnly;
    }

    /**
     * 无论途径如何都保证wakelock, 确保wakelock正确返回
     */
    @Override
    @SuppressLint("NewApi")
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

        // Connectivity is checked again here because the task may wait in the executor queue after
        // DownloadManager's check; when the check fails, the task returns without downloading.
        if (NetStateUtils.isHttpConnected(mContext)) {
            // With isWifiOnly false, any connection is enough; with true, only a Wi-Fi connection
            // lets the download start.
            if (!isWifiOnly || (isWifiOnly && NetStateUtils.isWifiConnected(mContext))) {
                final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = null;
                try {
                    // A partial wake lock keeps the CPU running while the screen is off; the
                    // finally block releases it even if runInternal throws.
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    wl.setWorkSource(new WorkSource());
                    wl.acquire();
                    // Returns only after the whole file is written, because the observable below
                    // does its work during subscribe, so the wake lock spans the full transfer.
                    runInternal();
                } finally {
                    if (null != wl) {
                        wl.release();
                    }
                }
            }
        }
    }

    /**
     * 下载完成后才返回，此处总是返回false
     */
    @SuppressLint("NewApi")
    private boolean runInternal() {
        // Catching Throwable keeps any failure from escaping into the executor; the method returns
        // false in every case.
        try {
            executeDownload();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private void executeDownload() {
        // Create Retrofit
        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl("http://update.app.example/")
                .build();
        // Create service
        HttpService httpService = retrofit.create(HttpService.class);
        // mUrl is passed through @Url, so an absolute URL replaces the base URL set above.
        // RxJavaCallAdapterFactory.create() gives a synchronous observable, so subscribe performs
        // the request and calls onNext on this same thread.
        Observable<ResponseBody> observable = httpService.downloadFile(mUrl);
        observable.subscribe(new Subscriber<ResponseBody>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(ResponseBody responseBody) {
                if (responseBody != null) {
                    writeResponseBodyToDisk(responseBody);

                }
            }
        });
    }

    /**
     * 将响应内容写入mFileName
     * @param body
     * @return
     */
    private boolean writeResponseBodyToDisk(ResponseBody body) {
        boolean isSuccess = false;
        // The order matters: the old file is removed first so that createNewFile can succeed. If
        // the delete or the create fails, nothing is written and the method returns false.
        if (deleteFileIfExist(mFileName) && createDownloadFile(mFileName)) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                byte[] fileReader = new byte[4096];
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(mFileName);
                // Loops until read returns -1 at the end of the stream; read may fill fewer than
                // 4096 bytes, so only the bytes actually read are written.
                while (true) {
                    int read = inputStream.read(fileReader);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);
                }
                outputStream.flush();
                // Set only after the full copy and flush; an exception in the middle leaves a
                // partial file and the method returns false.
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try, so a failure closing the input still lets
                // the output close.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return isSuccess;
    }


    /**
     * 如果文件已经存在删除当前文件
     *
     */
    private boolean deleteFileIfExist(final String fileName) {

        // True when no file exists or the delete succeeds; a null or empty name gives false, which
        // stops the write.
        boolean isDeleteSuccess = false;
        if (!TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            if (!file.exists() || file.delete()) {
                isDeleteSuccess = true;
            }
        }
        return isDeleteSuccess;
    }

    /**
     * 创建保存下载文件的文件
     *
     * @param fileName 需要下载的文件名
     * @return
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean createDownloadFile(final String fileName) {

        boolean isCreated = false;
        if (!TextUtils.isEmpty(fileName)) {
            try {
                // The parent directory is the text before the last separator, e.g.
                // "/data/apk/a.apk" gives "/data/apk". A name with no separator gives index -1,
                // substring throws, and the catch returns false.
                int index = fileName.lastIndexOf(File.separator);
                String dirPath = fileName.substring(0, index);
                File file = new File(dirPath);
                if (file.exists() || file.mkdirs()) {
                    // createNewFile returns false when the file already exists, so only a freshly
                    // created file counts as success.
                    if (new File(fileName).createNewFile()) {
                        isCreated = true;
                    }
                }

            } catch (Exception e) {
            }
        }
        return isCreated;
    }


}
