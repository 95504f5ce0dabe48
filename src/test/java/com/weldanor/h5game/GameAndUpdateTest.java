/*
 * Robolectric tests of the game screen and the update flow: the WebView setup, the update check
 * POST, the choice between starting DownloadService, opening UpdateDialogActivity or doing
 * nothing, the MD5 helpers, the Wi-Fi-only download rule, and the dialog's install checks on the
 * archive's package name and signature. MockWebServer answers through AppTestBase's proxy, with
 * responses queued in the order the app makes its requests. APK files are written to the folder
 * held in UpdateUtil's static UPDATE_PATH, which the tests read by reflection.
 */
package com.weldanor.h5game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.weldanor.h5game.download.DownloadFileTask;
import com.weldanor.h5game.download.DownloadService;
import com.weldanor.h5game.model.UpdateInfo;
import com.weldanor.h5game.utils.Constants;
import com.weldanor.h5game.utils.DownloadManager;
import com.weldanor.h5game.utils.UpdateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameAndUpdateTest extends AppTestBase {

    /**
     * The body served as the downloaded APK; APK_MD5 is the lower-case hex MD5 that these bytes
     * must give, as md5OfKnownBytes asserts.
     */
    private static final byte[] APK = "apk bytes".getBytes(StandardCharsets.UTF_8);
    private static final String APK_MD5 = "aeea561d3b360205bb094eeeb48689be";
    private static final String DOWN_URL = "http://update.app.example/game.apk";

    /**
     * Builds an update-server answer in JSON; only version, filename and md5 vary between tests,
     * and the download always points at DOWN_URL.
     */
    private static MockResponse update(int version, String filename, String md5) {
        return new MockResponse().setBody("{\"version\":" + version + ",\"user_version\":\"2.0\",\"updatelog\":\"<b>fixes</b>\","
                + "\"md5\":\"" + md5 + "\",\"filename\":\"" + filename + "\",\"downurl\":\"" + DOWN_URL + "\"}");
    }

    private File apkFile() throws Exception {
        // getInstance runs first so that the static UPDATE_PATH is read only after UpdateUtil has
        // been set up with this test's app; setAccessible lets the test read the field whatever
        // its access.
        UpdateUtil.getInstance(app);
        Field path = UpdateUtil.class.getDeclaredField("UPDATE_PATH");
        path.setAccessible(true);
        return new File((String) path.get(null), "game.apk");
    }

    private File writeApk() throws Exception {
        File apk = apkFile();
        // mkdirs is needed because the update folder need not exist yet in a fresh test app.
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(APK);
        }
        return apk;
    }

    @Test
    public void gameScreenLoadsUrlWithUserAgentAndChecksUpdate() throws Exception {
        // The answer offers version 0, below the version 1 that the app sends in its form, so the
        // test asserts only the check request itself.
        server.enqueue(update(0, "game.apk", ""));
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("URL", "http://games.example?frm=official");
        WebViewActivity game = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // WebViewActivity makes the WebView its whole content view, so the WebView is the single
        // child of android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://games.example?frm=official", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" " + Constants.WEB_USER_AGENT));

        // takeRequest blocks until the check arrives, so no wait loop is needed here.
        RecordedRequest check = server.takeRequest();
        // The request line carries the absolute URL because the app reaches update.app.example
        // through the HTTP proxy that AppTestBase points at MockWebServer.
        assertEquals("POST http://update.app.example/index.php HTTP/1.1", check.getRequestLine());
        String form = check.getBody().readUtf8();
        // These checks match adjacent fields, so a change in the order of channel, version and
        // user_version, or a non-empty sign after type=update, fails them.
        assertTrue(form, form.contains("channel=official&version=1&user_version=1.0&"));
        assertTrue(form, form.contains("&type=update&sign=&"));
    }

    @Test
    public void updateCheckDownloadsNewApkThroughService() throws Exception {
        // Version 2 is above the app's version 1 and no APK is on disk, so the test expects a
        // service start rather than the dialog; the second queued answer serves the APK bytes.
        server.enqueue(update(2, "game.apk", APK_MD5));
        server.enqueue(new MockResponse().setBody(new String(APK, StandardCharsets.UTF_8)));
        UpdateUtil.getInstance(app).checkUpdate();
        // waitFor also runs the main looper, so anything the check posts there runs before the
        // started service is looked for.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());

        // Robolectric records started services but does not run them, so the test creates the
        // service itself and delivers the recorded intent once.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        final File apk = apkFile();
        // The test polls on the length, 9 bytes for "apk bytes", because the file exists before
        // its write has finished.
        waitFor(() -> apk.length() == APK.length);
        // The first recorded request is the update check; it is taken off the queue so that the
        // next one is the download.
        server.takeRequest();
        assertEquals("GET " + DOWN_URL + " HTTP/1.1", server.takeRequest().getRequestLine());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    /**
     * With the file already at the update path and version 2 offered, the test expects the dialog
     * instead of a download, with the UpdateInfo carried as a Serializable extra under
     * KEY_UPDATEINFO.
     */
    @Test
    public void updateCheckWithApkInPlaceOpensDialog() throws Exception {
        writeApk();
        server.enqueue(update(2, "game.apk", APK_MD5));
        UpdateUtil.getInstance(app).checkUpdate();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("game.apk", ((UpdateInfo) dialog.getSerializableExtra(UpdateUtil.KEY_UPDATEINFO)).filename);
    }

    /**
     * Two checks share this test: version 1 equals the app's own version, and "../game.apk" would
     * name a file outside the update folder; neither may start the dialog or the service.
     */
    @Test
    public void updateCheckIgnoresOldVersionAndFileNameOutsideFolder() throws Exception {
        writeApk();
        server.enqueue(update(1, "game.apk", APK_MD5));
        UpdateUtil.getInstance(app).checkUpdate();
        // Here success means that nothing started, which cannot be polled for, so the test waits
        // for the request and then settles for a second.
        waitForRequests(1);
        assertNull(shadowOf(app).peekNextStartedActivity());

        server.enqueue(update(2, "../game.apk", ""));
        UpdateUtil.getInstance(app).checkUpdate();
        waitForRequests(2);
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void md5OfKnownBytes() throws Exception {
        File file = writeApk();
        assertEquals(APK_MD5, UpdateUtil.getLocalFileMd5(file));
        // This is the well-known MD5 of "abc"; its second byte is 01, so the check also proves
        // that each byte is padded to two lower-case hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UpdateUtil.getMD5("abc"));
    }

    @Test
    public void wifiOnlyDownloadOffWifiStartsAndWritesNothing() throws Exception {
        // The network is mobile while wifiOnly is true, so neither the manager nor the task may
        // fetch anything.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        File apk = apkFile();
        DownloadManager.getInstance(app).downloadFile(DOWN_URL, apk.getPath(), true);
        assertNull(shadowOf(app).peekNextStartedService());
        // Calling run() directly tests DownloadFileTask's own network check, apart from
        // DownloadManager's.
        new DownloadFileTask(app, DOWN_URL, apk.getPath(), true).run();
        settle();
        assertEquals(0, server.getRequestCount());
        assertFalse(apk.exists());
    }

    /**
     * Builds the dialog with only the fields it shows and installs from; every other UpdateInfo
     * field keeps its default.
     */
    private UpdateDialogActivity openDialog() {
        UpdateInfo info = new UpdateInfo();
        info.user_version = "2.0";
        info.updatelog = "<b>fixes</b>";
        info.filename = "game.apk";
        Intent intent = new Intent(app, UpdateDialogActivity.class).putExtra(UpdateUtil.KEY_UPDATEINFO, info);
        return Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().get();
    }

    /**
     * Makes the package manager report the written APK as holding packageName signed with
     * signature, and the installed app as signed with "cafe"; the install check compares the two.
     */
    private void signedApk(String packageName, String signature) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[]{new Signature(signature)};
        pm.setPackageArchiveInfo(writeApk().getAbsolutePath(), archive);
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("cafe")};
    }

    @Test
    public void dialogShowsUpdateAndInstallsGoodApk() throws Exception {
        // The same package and the same "cafe" signature as the installed app: the one combination
        // in these tests that installs.
        signedApk(app.getPackageName(), "cafe");
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(apkFile()), "application/vnd.android.package-archive");
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "installer";
        installer.activityInfo.name = "Installer";
        // Registers an activity for the ACTION_VIEW install intent so that it resolves under
        // Robolectric's package manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(install, installer);

        UpdateDialogActivity dialog = openDialog();
        assertEquals("发现新版本：2.0", ((TextView) dialog.findViewById(R.id.tv_versionname)).getText().toString());
        // The log arrives as "<b>fixes</b>" and shows as "fixes", so the dialog must render it as
        // HTML rather than raw text.
        assertEquals("fixes", ((TextView) dialog.findViewById(R.id.tv_update_content)).getText().toString());
        dialog.findViewById(R.id.btn_update).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("file://" + apkFile().getAbsolutePath(), started.getDataString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void installRefusesMissingForeignOrOtherlySignedApk() throws Exception {
        // The first refusal comes with no file at all; the next two are another app's package,
        // then this package signed "beef" instead of "cafe".
        UpdateUtil.getInstance(app).installApk("game.apk");
        assertEquals("安装文件已损坏，请重新下载", ShadowToast.getTextOfLatestToast());

        // reset clears the last toast so that each assertion sees the toast from its own call.
        ShadowToast.reset();
        signedApk("other.package", "cafe");
        UpdateUtil.getInstance(app).installApk("game.apk");
        assertEquals("安装文件已损坏，请重新下载", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        signedApk(app.getPackageName(), "beef");
        UpdateUtil.getInstance(app).installApk("game.apk");
        assertEquals("安装文件已损坏，请重新下载", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void dialogWithoutUpdateInfoFinishes() {
        // Both a start with no extras and extras without KEY_UPDATEINFO must make the dialog
        // finish during setup.
        UpdateDialogActivity dialog = Robolectric.buildActivity(UpdateDialogActivity.class).setup().get();
        assertTrue(dialog.isFinishing());
        dialog = Robolectric.buildActivity(UpdateDialogActivity.class,
                new Intent(app, UpdateDialogActivity.class).putExtra("other", 1)).setup().get();
        assertTrue(dialog.isFinishing());
    }
}
