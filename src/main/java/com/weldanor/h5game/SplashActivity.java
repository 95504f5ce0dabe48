/*
 * Shows a splash screen for two seconds, then opens WebViewActivity with a game URL tagged with
 * the install channel and closes itself. Meanwhile it draws the open-screen ad image that an
 * earlier launch cached on disk, if the file exists, and asks OpenScreenADManager to refresh that
 * ad in the background so a new image is ready for a later launch.
 */
package com.weldanor.h5game;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.weldanor.h5game.ad.OpenScreenADManager;
import com.weldanor.h5game.utils.ChannelUtil;
import com.weldanor.h5game.utils.FileUtils;

import java.io.File;

public class SplashActivity extends BaseActivity {

    private View mSplashImage;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        mSplashImage = findViewById(R.id.splash_image);

        showOpenScreenAD();

        OpenScreenADManager.fetchOpenScreenADData(getApplicationContext());// 更新开屏广告图片

        // Runs once after SPLASH_DELAY; finish() takes the splash off the back stack, and
        // overridePendingTransition(0, 0) straight after it suppresses the switch animation.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(SplashActivity.this, WebViewActivity.class);
                intent.putExtra("URL", "http://games.example?frm=" + ChannelUtil.getChannelStr(SplashActivity.this.getApplicationContext()));
                intent.putExtra("Data", "");
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        }, SPLASH_DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending launch runnable, so a splash destroyed before the delay ends never
        // starts WebViewActivity.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Left empty so Back is ignored and the user cannot leave the splash before the delay ends.
     */
    @Override
    public void onBackPressed() {
    }

    private void showOpenScreenAD() {// 显示开屏视图广告
        String imageUrl = OpenScreenADManager.getADImageUrl(getApplicationContext());
        try {
            if (!TextUtils.isEmpty(imageUrl)) {
                String imageName = FileUtils.getFileNameFromURl(imageUrl);

                String imagePath = FileUtils.getOpenScreenADImagePath(getApplicationContext()) + File.separator
                        + imageName;
                File file = new File(imagePath);
                if (file.exists()) {//存在本地文件时才显示
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // Screens within 480x800 on both sides decode at inSampleSize 2, halving each
                    // dimension: a 1080x1920 image becomes 540x960, a quarter of the pixel memory.
                    if (dm.widthPixels <= 480 && dm.heightPixels <= 800) {
                        options.inSampleSize = 2;
                    }
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                    mSplashImage.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static final long SPLASH_DELAY = 2000;
}
