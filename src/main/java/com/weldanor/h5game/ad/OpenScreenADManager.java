/*
 * Keeps a cached open-screen ad image in step with the server. fetchOpenScreenADData asks the ad
 * endpoint for this package's image URL and compares it, and the presence of the cached file, with
 * the URL saved in default SharedPreferences; on a mismatch it clears the ad image directory and
 * calls downloadADImage. The download is written to a .tmp file on RxJava's IO scheduler and
 * renamed to its final name only after a complete write, so SplashActivity, which looks for the
 * final name, never decodes a partial image.
 */
package com.weldanor.h5game.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.weldanor.h5game.model.OpenScreenADBean;
import com.weldanor.h5game.net.HttpService;
import com.weldanor.h5game.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * 开屏广告实现类
 */
public class OpenScreenADManager {
    /**
     * Base URL for both Retrofit instances built here.
     */
    public static final String OPEN_SCREEN_AD_DATA_URL = "http://games.example/api/index/";
    public static final String PREF_AD_IMAGE_URL = "pref_ad_image_url";


    public static void fetchOpenScreenADData(final Context context) {//加载开屏广告图片url
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(OPEN_SCREEN_AD_DATA_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        HttpService httpService = retrofit.create(HttpService.class);
        Call<OpenScreenADBean> httpCall = httpService.fetchOpenScreenADData(context.getPackageName());
        httpCall.enqueue(new Callback<OpenScreenADBean>() {
            @Override
            public void onResponse(Call<OpenScreenADBean> call, Response<OpenScreenADBean> response) {
                // Only a non-null body whose stat equals STAT_SUCCESS changes anything; an error
                // reply, like onFailure, leaves the saved URL and the cached file as they were.
                if (response != null && response.body() != null && response.body().stat == OpenScreenADBean.STAT_SUCCESS) {///成功获取数据
                    OpenScreenADBean openScreenADBean = response.body();
                    String oldUrl = OpenScreenADManager.getADImageUrl(context);
                    if(!TextUtils.isEmpty(openScreenADBean.imgUrl)){//需要更换图片或文件被系统清空
                        // Named after the old saved URL, because that is the image currently
                        // cached.
                        File file = new File(FileUtils.getOpenScreenADImagePath(context), FileUtils.getFileNameFromURl(oldUrl));
                        // Downloads when the server URL changed or the cached file has gone from
                        // disk; the same URL with its file present keeps the cache.
                        if(!TextUtils.equals(openScreenADBean.imgUrl,oldUrl) || !file.exists()){
                            FileUtils.deleteFile(FileUtils.getOpenScreenADImagePath(context));
                            downloadADImage(context,openScreenADBean.imgUrl);
                        }
                    }
                    // Saved on every successful reply, even with an empty URL, and before the
                    // download finishes; an empty value makes SplashActivity show no image, and
                    // until the rename completes the splash finds no file under the new name.
                    saveADImageUrl(context, openScreenADBean.imgUrl);
                }

            }

            @Override
            public void onFailure(Call<OpenScreenADBean> call, Throwable t) {
            }
        });
    }

    /**
     * Uses the RxJava adapter and no converter, so the call yields the raw ResponseBody;
     * subscribing and observing on Schedulers.io keeps both the request and the file write off the
     * main thread, and since onError does nothing, a failed download leaves no image.
     */
    public static void downloadADImage(final Context context, final String imgUrl) {//下载开屏广告图片文件
        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(OPEN_SCREEN_AD_DATA_URL)
                .build();
        HttpService adImageService = retrofit.create(HttpService.class);
        Observable<ResponseBody> observable = adImageService.downloadFile(imgUrl);

        observable
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<ResponseBody>() {
                               @Override
                               public void onCompleted() {

                               }

                               @Override
                               public void onError(Throwable e) {

                               }

                               @Override
                               public void onNext(ResponseBody responseBody) {
                                   if (responseBody != null) {
                                       saveADImage(context, imgUrl, responseBody);
                                   }
                               }
                           }
                );
    }

    private static void saveADImage(Context context, String imgUrl, ResponseBody responseBody) {//写入图片数据到文件中
        File file = saveTempFile(context, imgUrl, responseBody);

        if(file != null){
            String path = file.getPath();
            // Strips the four-character ".tmp" suffix, so "ad.png.tmp" becomes "ad.png", the name
            // SplashActivity looks for.
            if(path.endsWith(".tmp")){
                File newFile = new File(path.substring(0,path.length() - 4));
                file.renameTo(newFile);
            }else{
                FileUtils.deleteFile(path);
            }
        }
    }

    /**
     * Returns null when the body is null, when the target lies outside the ad directory, or when
     * the copy throws an IOException; a leftover .tmp file of the same name is deleted first.
     */
    private static File saveTempFile(Context context, String imgUrl, ResponseBody responseBody) {//写入.tmp临时文件，写入失败时返回null
        File tempFile = null;
        if(responseBody == null){
            return tempFile;
        }
        String dir = FileUtils.getOpenScreenADImagePath(context);
        File fileDir = new File(dir);
        if(!fileDir.exists()){
            fileDir.mkdirs();
        }
        String fileName = FileUtils.getFileNameFromURl(imgUrl);
        tempFile = new File(dir,fileName + ".tmp");
        if(!isInsideDir(fileDir, tempFile)){
            return null;
        }
        if(tempFile.exists()){
            tempFile.delete();
        }

        InputStream is = responseBody.byteStream();
        FileOutputStream fos = null;
        BufferedInputStream bis = null;

        try {

            fos = new FileOutputStream(tempFile);
            bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();

        } catch (IOException e) {
            e.printStackTrace();
            tempFile = null;
        } finally {

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return tempFile;
    }

    /**
     * Compares canonical paths, which resolve ".." parts and symbolic links, and appends a
     * separator to the base before the prefix test, so "/a/adx/f" does not count as inside
     * "/a/ad"; any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {//判断文件是否位于指定目录内
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns "" when nothing has been saved yet.
     */
    public static String getADImageUrl(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PREF_AD_IMAGE_URL, "");
    }

    public static void saveADImageUrl(Context context, String imageUrl) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit()
                .putString(PREF_AD_IMAGE_URL, imageUrl)
                .apply();
    }

}
