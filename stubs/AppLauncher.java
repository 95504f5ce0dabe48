/*
 * Stand-in for the device: launches the app under Robolectric as a launcher would, lets its time
 * pass, starts what the app asks the system to start, answers for the package installer, and prints
 * what each screen shows. Run it with stubs/start.sh, which starts StubServer for the app's servers.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.weldanor.h5game.R;
import com.weldanor.h5game.SplashActivity;
import com.weldanor.h5game.UpdateDialogActivity;
import com.weldanor.h5game.WebViewActivity;
import com.weldanor.h5game.download.DownloadService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private Application app;
    private String apkPath;

    @Test
    public void launch() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("stub.port"));
        app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        actAsDevice();

        for (int run = 1; run <= 2; run++) {
            System.out.println("== launch " + run);
            Activity splash = Robolectric.buildActivity(SplashActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            boolean image = splash.findViewById(R.id.splash_image).getBackground() instanceof BitmapDrawable;
            System.out.println("splash: " + (image ? "shows the cached ad image" : "no ad image"));
            pass(2000);
            startRequested();
            pass(3000);
            startRequested();
            pass(3000);
        }
    }

    /** Lets the app's time pass: the main looper's clock and its background answers. */
    private void pass(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts each activity and service that the app asked the system for, and prints what it shows. */
    private void startRequested() throws Exception {
        Intent intent;
        // Every started service intent is run as DownloadService, whatever component it names,
        // whereas a device would start the component the intent names.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            apkPath = intent.getStringExtra("file_path");
            Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
            pass(3000);
            System.out.println("download: wrote " + apkPath + " (" + new File(apkPath).length() + " bytes)");
        }
        // Only WebViewActivity and UpdateDialogActivity intents are run; any other started
        // activity is taken off the queue and dropped, where a device would start it.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            if (component.getClassName().equals(WebViewActivity.class.getName())) {
                Activity game = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
                WebView web = (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
                System.out.println("game screen: loads " + shadowOf(web).getLastLoadedUrl());
                System.out.println("game screen: user agent " + web.getSettings().getUserAgentString());
            } else if (component.getClassName().equals(UpdateDialogActivity.class.getName())) {
                showDialog(intent);
            }
        }
    }

    private void showDialog(Intent intent) throws Exception {
        readArchive(apkPath);
        Activity dialog = Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().get();
        System.out.println("update dialog: " + ((TextView) dialog.findViewById(R.id.tv_versionname)).getText());
        System.out.println("update dialog: " + ((TextView) dialog.findViewById(R.id.tv_update_content)).getText());
        ShadowToast.reset();
        dialog.findViewById(R.id.btn_update).performClick();
        // The installer activity is never run: its intent is only printed, and nothing gets
        // installed.
        Intent install = shadowOf(app).getNextStartedActivity();
        if (install == null) {
            System.out.println("update pressed: toast " + ShadowToast.getTextOfLatestToast());
        } else {
            System.out.println("update pressed: installer started, " + install.getAction() + " "
                    + install.getDataString() + " " + install.getType());
        }
    }

    /** The installed app's certificate (the release key kept in stubs/) and an installer activity. */
    private void actAsDevice() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/release.keystore")) {
            keyStore.load(in, "android".toCharArray());
        }
        Certificate release = keyStore.getCertificate("release");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(release.getEncoded())};
        ComponentName installer = new ComponentName("stand.in.installer", "stand.in.installer.Install");
        pm.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("application/vnd.android.package-archive");
        pm.addIntentFilterForActivity(installer, filter);
    }

    /** Tells the package manager what the APK holds, read from the file as a device would. */
    private void readArchive(String path) {
        try {
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", path).redirectErrorStream(true).start();
            String first = new BufferedReader(new InputStreamReader(aapt.getInputStream())).readLine();
            Matcher name = Pattern.compile("^package: name='([^']+)'").matcher(first == null ? "" : first);
            if (aapt.waitFor() != 0 || !name.find()) {
                System.out.println("device: not an APK: " + first);
                return;
            }
            PackageInfo info = new PackageInfo();
            info.packageName = name.group(1);
            try (JarFile jar = new JarFile(path, true)) {
                JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
                try (InputStream in = jar.getInputStream(manifest)) {
                    while (in.read(new byte[4096]) != -1) {
                        // reads to the end, so that the signature is checked
                    }
                }
                Certificate[] certificates = manifest.getCertificates();
                info.signatures = certificates == null ? null
                        : new Signature[]{new Signature(certificates[0].getEncoded())};
            }
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, info);
        } catch (Exception e) {
            System.out.println("device: cannot read the APK: " + e);
        }
    }
}
