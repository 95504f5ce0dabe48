/*
 * Asks an update server for a newer APK, downloads it and installs it. checkUpdate posts the
 * signed parameters from getUpdateSignParam and passes the decoded UpdateInfo to
 * handleUpdateResult on the main thread. If a file with the expected MD5 is already in
 * UPDATE_PATH, that method shows UpdateDialogActivity; otherwise it starts a Wi-Fi-only download
 * into that directory. installApk checks the file's location, size and signing certificates before
 * it opens the system installer. The MD5 helpers produce lowercase hex, used both for file checks
 * and for request signing.
 */
package com.weldanor.h5game.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.weldanor.h5game.UpdateDialogActivity;
import com.weldanor.h5game.model.UpdateInfo;
import com.weldanor.h5game.net.HttpService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpdateUtil {

    public static final String KEY_UPDATEINFO = "key_updateinfo";
    private static UpdateUtil instance;
    private Context mContext;
    /**
     * Static, but assigned in the singleton's constructor. With a null first context it stays
     * null, and isInsideUpdatePath then rejects every file.
     */
    private static String UPDATE_PATH;
    private static final String AUTH_KEY = "";

    private UpdateUtil(Context context) {
        if (context != null) {
            this.mContext = context.getApplicationContext();
            // 判断存储卡是否可以用，将文件保存在存储卡，否则保存到手机自带储存空间
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                UPDATE_PATH = Environment.getExternalStorageDirectory() + "/" + mContext.getPackageName()
                        + "/apk";
            } else {
                UPDATE_PATH = mContext.getFilesDir().getAbsolutePath() + File.separator + "apk";
            }
        }
    }

    /**
     * Not synchronized; the context from the first call is the one kept.
     */
    public static UpdateUtil getInstance(Context context) {
        if (null == instance) {
            instance = new UpdateUtil(context);
        }
        return instance;
    }

    /**
     * 检查更新
     */
    public void checkUpdate() {
        // mContext is null when the singleton was created with a null context.
        if (mContext == null) {
            return;
        }
        // Create Retrofit
        Retrofit retrofit = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl("http://update.app.example/")
                .build();
        // Create service
        HttpService httpService = retrofit.create(HttpService.class);
        // Create parameters
        Map<String, String> requestParams = getUpdateSignParam();
        Observable<UpdateInfo> observable = httpService.checkUpdate(requestParams);
        // The request runs on an IO thread; onNext, and so handleUpdateResult, runs on the main
        // thread.
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<UpdateInfo>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(UpdateInfo updateInfo) {
                handleUpdateResult(updateInfo);
            }
        });
    }

    /**
     * Picks one of three outcomes: do nothing, show the install dialog for a file already
     * downloaded, or start downloading it.
     */
    private void handleUpdateResult(UpdateInfo response) {

        // 不需要更新
        if (response == null || response.version <= ApplicationUtil.getVersionCode(mContext)) {
            // Example: server version 12 against installed 12 returns here; only a strictly larger
            // version goes on.
            return;
        }

        File localFile = new File(UPDATE_PATH, response.filename);
        // The canonical-path check rejects a filename such as "../x.apk" that resolves outside
        // UPDATE_PATH.
        if (!isInsideUpdatePath(localFile)) {
            return;
        }
        boolean isFileDownloadCompleted = isFileDownloadCompleted(response);
        String localFilePath = localFile.getAbsolutePath();
        // The download branch passes isWifiOnly true, so on mobile data nothing is fetched and the
        // next check makes the same decision again.
        if (isFileDownloadCompleted) {
            Intent intent = new Intent(mContext, UpdateDialogActivity.class);
            intent.putExtra(KEY_UPDATEINFO, response);
            // NEW_TASK is required because mContext is the application context, not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            // 下载apk
            DownloadManager.getInstance(mContext).downloadFile(response.downurl, localFilePath,true);
        }
    }

    /**
     * 是否下载完毕
     */
    private boolean isFileDownloadCompleted(UpdateInfo response) {
        boolean isComplete = false;
        if (response != null) {
            File filePath = new File(UPDATE_PATH, response.filename);
            boolean isExists = filePath.exists();
            if (isExists) {
                String localFileMd5 = getLocalFileMd5(filePath.getAbsolutePath());
                // The comparison is case-sensitive against the lowercase hex from convertToHex; a
                // null md5 in the response gives false.
                if (localFileMd5.equals(response.md5)) {
                    isComplete = true;
                }
            }
        }
        return isComplete;
    }

    private Map<String, String> getUpdateSignParam() {
        // LinkedHashMap keeps insertion order, and the signature below depends on that order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("authkey", AUTH_KEY);

        params.put("appkey", Constants.UPDATE_APP_KEY);
        String channel = ChannelUtil.getChannelStr(mContext);
        if (TextUtils.isEmpty(channel)) {
            channel = "";
        }
        params.put("channel", channel);
        params.put("version", ApplicationUtil.getVersionCode(mContext) + "");
        params.put("user_version", ApplicationUtil.getVersionName(mContext));
        // MD5 of the installed APK file at the package resource path; "" when that file cannot be
        // read.
        String old_md5 = getLocalFileMd5(mContext.getPackageResourcePath());
        params.put("old_md5", old_md5);

        //type = update(检查更新)
        params.put("type", "update");

        // 按插入顺序拼接所有参数值后生成签名
        StringBuilder sb = new StringBuilder();
        // Joins the values with no separators, in this order: authkey, appkey, channel, version,
        // user_version, old_md5, type. The result is hashed with getMD5 and then encoded with
        // strCode.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getValue());
        }
        String paramValues = sb.toString();
        String paramMd5 = getMD5(paramValues);
        String sign = strCode(paramMd5);
        if (TextUtils.isEmpty(sign)) {
            sign = "";
        } else {
            // Android's Base64.DEFAULT output ends with a newline; dropping the last character
            // removes it.
            sign = sign.substring(0, sign.length() - 1);
        }

        // sign and the two parameters after it are added after the join, so they are not part of
        // the signed string.
        params.put("sign", sign);
        params.put("android_versioncode", android.os.Build.VERSION.SDK_INT + "");
        params.put("os_version", android.os.Build.VERSION.RELEASE);
        return params;
    }


    /**
     * 获取下载好的文件的摘要值
     *
     * @param fileName 文件的路径
     * @return
     */
    public static String getLocalFileMd5(String fileName) {
        String fileMd5;
        if (TextUtils.isEmpty(fileName)) {
            fileMd5 = "";

        } else {
            File file = new File(fileName);
            // A directory or a missing path gives "".
            if (!file.isFile()) {
                fileMd5 = "";
            } else {
                fileMd5 = getLocalFileMd5(file);
            }

        }
        return fileMd5;
    }

    // 计算文件的摘要值
    public static String getLocalFileMd5(File file) {
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        if (file != null && file.exists()) {
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                // Reads in 1024-byte chunks and feeds only the len bytes actually read into the
                // digest.
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any read or algorithm failure returns "" instead of a partial digest.
                return "";
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
            return convertToHex(digest.digest());
        } else {
            return "";
        }
    }

    // 将字节数组转换成16进制字符串值
    private static String convertToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // The byte is sign-extended to int; the shift and mask keep only its high nibble.
            // Example: (byte)0xAB gives 0xA, then 0xB on the second pass, appending "ab".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((halfbyte >= 0) && (halfbyte <= 9)) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    buf.append((char) ('a' + (halfbyte - 10)));
                }
                halfbyte = data[i] & 0x0F;
            }
            while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String getMD5(String source) {
        if (source == null) {
            return "";
        }

        try {
            // Uses the UTF-8 bytes of the string; any non-null input gives a 32-character hex
            // string.
            byte[] btInput = source.getBytes("utf8");
            // 获得摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput, 0, btInput.length);
            // 获得摘要
            byte[] md = mdInst.digest();

            // 把摘要转换成十六进制的字符串形式
            return convertToHex(md);

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * XORs each byte of the text with a key character chosen by index modulo the key length, then
     * Base64-encodes the result. Returns "" when the text is null, the key is null, or encoding
     * fails.
     */
    public static String strCode(String text) {
        //异或加密
        String keySource = "";
        if (text == null) {
            return "";
        }
        String key = Md5(keySource);
        if (key == null) {
            return "";
        }
        int keylen = key.length();

        // getBytes() with no argument uses the platform default charset.
        byte[] bstr = text.getBytes();
        int strlen = bstr.length;
        byte[] resultByte = new byte[bstr.length];
        for (int i = 0; i < strlen; i++) {
            // Example: with a 32-character key, byte 33 of the text (index 32) reuses key
            // character 0.
            int k = i % keylen;
            resultByte[i] = (byte) (bstr[i] ^ key.charAt(k));
        }
        String ret = "";
        try {
            ret = new String(Base64.encode(resultByte,Base64.DEFAULT), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        return ret;
    }

    /**
     * Md5
     *
     * @param plainText 明文
     * @return 十六进制的摘要，空输入或出错时为null
     */
    public static String Md5(String plainText) {
        String str = null;
        if (!TextUtils.isEmpty(plainText)) {

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(plainText.getBytes());
                byte b[] = md.digest();

                int i;

                StringBuffer buf = new StringBuffer("");
                for (int offset = 0; offset < b.length; offset++) {
                    i = b[offset];
                    // Each byte is mapped to 0..255 and zero-padded to two digits: byte -1 becomes
                    // 255, written "ff", and byte 5 becomes "05".
                    if (i < 0) i += 256;
                    if (i < 16) buf.append("0");
                    buf.append(Integer.toHexString(i));
                }

                str = buf.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return str;
    }


    /**
     * fileName is resolved against UPDATE_PATH. The method shows a toast and stops unless the file
     * lies inside that directory, is a non-empty regular file, and has this app's package name and
     * signing certificates.
     */
    public void installApk(String fileName) {
        // 得到安装包下载后在本地的完整路径
        final File file = new File(UPDATE_PATH, fileName);
        //检查文件如果不存在或者时空文件,不能安装,返回并提示用户
        if (!isInsideUpdatePath(file) || !file.exists() || !file.isFile() || file.length() <= 0
                || !isSignedLikeThisApp(file)) {
            String tips = "安装文件已损坏，请重新下载";
            Toast.makeText(mContext, tips, Toast.LENGTH_SHORT).show();
            return;
        }
        startInstall(file.getAbsolutePath());
    }

    private static boolean isInsideUpdatePath(File file) {
        if (UPDATE_PATH == null) {
            return false;
        }
        try {
            String base = new File(UPDATE_PATH).getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links. Appending the separator stops a
            // sibling such as ".../apk2/a.apk" from matching the base ".../apk"; the directory
            // itself also fails the test.
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isSignedLikeThisApp(File apk) {
        if (mContext == null) {
            return false;
        }
        try {
            PackageManager pm = mContext.getPackageManager();
            // Reads the package name and signatures from the archive without installing it; the
            // result is null when the archive cannot be parsed.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures element by element, in order; an archive with
            // no signatures fails.
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void startInstall(String filePath) {
        if (mContext == null || filePath == null) {
            return;
        }
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        // A file URI built from the absolute path, with the package-archive MIME type, so the
        // system package installer can handle it.
        String uriStr = "file://" + filePath;
        i.setDataAndType(Uri.parse(uriStr), "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity is started only when some activity resolves the intent, which avoids
        // ActivityNotFoundException; otherwise nothing happens.
        if (!mContext.getPackageManager().queryIntentActivities(i, 0).isEmpty()) {
            try {
                mContext.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
