/*
 * Robolectric tests of SplashActivity and OpenScreenADManager. One test covers the splash showing
 * a cached ad image and then opening the game screen. The others cover the ad refresh, which asks
 * h5.example for an image URL, downloads the image into the cache folder and saves its URL. Each
 * test sets up the saved URL, the cached file and the queued MockWebServer answers, which reach
 * the app through AppTestBase's proxy.
 */
package com.weldanor.h5game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.weldanor.h5game.ad.OpenScreenADManager;
import com.weldanor.h5game.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashAndAdTest extends AppTestBase {

    private static final String IMG_URL = "http://cdn.example/ad/splash.png";

    /**
     * Encodes a real 4x4 PNG with the JVM's ImageIO so that the app can decode it into a bitmap;
     * arbitrary bytes would not give a BitmapDrawable.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Builds an ad-server answer; stat 1 offers imgUrl, and the tests use stat 0 for answers that
     * must change nothing.
     */
    private static MockResponse ad(int stat, String imgUrl) {
        return new MockResponse().setBody("{\"stat\":" + stat + ",\"imgUrl\":\"" + imgUrl + "\",\"error\":\"\"}");
    }

    private File cachedImage() {
        // The file name is the last path segment of IMG_URL, "splash.png", as
        // FileUtils.getFileNameFromURl gives it.
        return new File(FileUtils.getOpenScreenADImagePath(app), "splash.png");
    }

    @Test
    public void splashShowsCachedImageThenOpensGameWithChannel() throws Exception {
        // SplashActivity's own ad refresh gets a stat 0 answer, so it leaves the saved URL and the
        // image as set up here.
        server.enqueue(ad(0, ""));
        OpenScreenADManager.saveADImageUrl(app, IMG_URL);
        cachedImage().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cachedImage())) {
            out.write(png());
        }

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.findViewById(R.id.splash_image).getBackground() instanceof BitmapDrawable);

        // Back must be ignored during the splash, and the game opens only after the looper's clock
        // has moved 2000 ms.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://games.example?frm=official", next.getStringExtra("URL"));
        assertEquals("", next.getStringExtra("Data"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void adRefreshDownloadsImageAndSavesUrl() throws Exception {
        final byte[] image = png();
        server.enqueue(ad(1, IMG_URL));
        // A Buffer keeps the body binary; setBody with a String would re-encode the PNG bytes as
        // UTF-8 text.
        server.enqueue(new MockResponse().setBody(new Buffer().write(image)));
        OpenScreenADManager.fetchOpenScreenADData(app);
        // The test waits for the full length because a file that exists may not have all its bytes
        // yet.
        waitFor(() -> cachedImage().length() == image.length);

        RecordedRequest adRequest = server.takeRequest();
        // The ad request passes the app's package as the query parameter "name".
        assertEquals("GET http://h5.example/api/index/?name=com.weldanor.h5game HTTP/1.1", adRequest.getRequestLine());
        assertEquals("GET " + IMG_URL + " HTTP/1.1", server.takeRequest().getRequestLine());
        assertArrayEquals(image, java.nio.file.Files.readAllBytes(cachedImage().toPath()));
        // No ".tmp" sibling may remain once the image is in place.
        assertFalse(new File(cachedImage().getPath() + ".tmp").exists());
        assertEquals(IMG_URL, OpenScreenADManager.getADImageUrl(app));
    }

    /**
     * Neither stat 0 with another URL nor an HTTP 500 may change the saved URL, and a count of 2
     * shows that no image request followed either answer.
     */
    @Test
    public void adRefreshKeepsStateWhenStatIsZeroOrRequestFails() throws Exception {
        OpenScreenADManager.saveADImageUrl(app, IMG_URL);
        server.enqueue(ad(0, "http://cdn.example/ad/other.png"));
        OpenScreenADManager.fetchOpenScreenADData(app);
        waitForRequests(1);
        assertEquals(IMG_URL, OpenScreenADManager.getADImageUrl(app));

        server.enqueue(new MockResponse().setResponseCode(500));
        OpenScreenADManager.fetchOpenScreenADData(app);
        waitForRequests(2);
        assertEquals(IMG_URL, OpenScreenADManager.getADImageUrl(app));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void adRefreshWithSameUrlAndFilePresentDownloadsNothing() throws Exception {
        OpenScreenADManager.saveADImageUrl(app, IMG_URL);
        cachedImage().getParentFile().mkdirs();
        assertTrue(cachedImage().createNewFile());
        server.enqueue(ad(1, IMG_URL));
        server.enqueue(new MockResponse().setBody("image"));
        OpenScreenADManager.fetchOpenScreenADData(app);
        waitForRequests(1);
        assertEquals(1, server.getRequestCount());
        assertTrue(cachedImage().exists());
    }
}
