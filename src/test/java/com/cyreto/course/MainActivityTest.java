package com.cyreto.course;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.cyreto.course.download.CyreToDownloadDBHelper;
import com.cyreto.course.download.DownloadedLesson;
import com.cyreto.course.download.VideoDownloadService;
import com.cyreto.course.security.SecureStorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Random;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder portalFiles = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private PortalStub portal;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalStub(0, portalFiles.getRoot().toPath());
        System.setProperty("cyreto.portal.url", portal.url());
        OfflineDownloadsActivityTest.freshDownloadManager();
    }

    @After
    public void stopPortal() {
        portal.stop();
        System.clearProperty("cyreto.portal.url");
    }

    private static String nextActivity(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loadsThePortalPageWithProgressAndTheFabOpensDownloads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        ProgressBar progress = activity.findViewById(R.id.webProgressBar);

        assertEquals(portal.url(), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.offlineScreen).getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        activity.findViewById(R.id.fabOfflineDownloads).performClick();
        assertEquals(OfflineDownloadsActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void withoutNetworkShowsTheOfflineScreenAndRetryLoadsThePageOnceOnline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        View offline = activity.findViewById(R.id.offlineScreen);

        assertEquals(View.VISIBLE, offline.getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.btnRetryInternet).performClick();
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());

        shadowOf(cm).setActiveNetworkInfo(online);
        activity.findViewById(R.id.btnRetryInternet).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(portal.url(), shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.btnGoDownloads).performClick();
        assertEquals(OfflineDownloadsActivity.class.getName(), nextActivity(activity));
    }

    /**
     * Calls the page's Android.downloadLesson from another thread, waits for the service to stop,
     * and returns the intent that started it.
     */
    private Intent downloadFromPage(MainActivity activity, String id) throws Exception {
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
        Method call = bridge.getClass().getMethod("downloadLesson",
                String.class, String.class, String.class, String.class, String.class, String.class);
        call.setAccessible(true);
        Exception[] failure = new Exception[1];
        Thread page = new Thread(() -> {
            try {
                call.invoke(bridge, id, "Title " + id, "Physics", "Motion", portal.url() + "/stream.php?id=" + id, "");
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        page.start();
        page.join();
        if (failure[0] != null) throw failure[0];

        ShadowApplication shadowApp = shadowOf(app);
        Intent started = null;
        Intent stopped = null;
        for (int i = 0; i < 1000 && stopped == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (started == null) started = shadowApp.getNextStartedService();
            stopped = shadowApp.getNextStoppedService();
            Thread.sleep(10);
        }
        assertNotNull("service started", started);
        assertEquals(VideoDownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals("Title " + id, started.getStringExtra("title"));
        assertNotNull("service stopped", stopped);
        return started;
    }

    @Test
    public void aLessonDownloadedFromThePageLandsEncryptedInTheVaultOnce() throws Exception {
        byte[] lessonBytes = new byte[200_000];
        new Random(7).nextBytes(lessonBytes);
        File source = new File(portalFiles.getRoot(), "l1.mp4");
        Files.write(source.toPath(), lessonBytes);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CyreToDownloadDBHelper db = new CyreToDownloadDBHelper(app);

        Intent service = downloadFromPage(activity, "l1");

        Notification shown = shadowOf(Robolectric.buildService(VideoDownloadService.class, service)
                .create().startCommand(0, 1).get()).getLastForegroundNotification();
        assertEquals("Title l1", shown.extras.getString(Notification.EXTRA_TEXT));
        DownloadedLesson lesson = db.getLesson("l1");
        assertEquals(1, lesson.getStatus());
        File vaultFile = new File(new SecureStorageManager(app).getVaultDirectory(), "tx_l1.txenc");
        assertEquals(vaultFile.getAbsolutePath(), lesson.getLocalFilePath());
        assertEquals(vaultFile.length(), lesson.getFileSize());
        assertFalse(java.util.Arrays.equals(lessonBytes, Files.readAllBytes(vaultFile.toPath())));
        try (InputStream in = new SecureStorageManager(app).getDecryptedInputStream(vaultFile)) {
            assertArrayEquals(lessonBytes, in.readAllBytes());
        }

        // Asked again, the lesson is not fetched: the portal no longer has it, and nothing changes.
        assertTrue(source.delete());
        downloadFromPage(activity, "l1");
        assertEquals(1, db.getLesson("l1").getStatus());
        assertEquals(lessonBytes.length, vaultFile.length());
    }

    @Test
    public void aStreamThatIsNotFoundEndsAsFailedWithNoFile() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        downloadFromPage(activity, "gone");

        assertEquals(2, new CyreToDownloadDBHelper(app).getLesson("gone").getStatus());
        assertFalse(new File(new SecureStorageManager(app).getVaultDirectory(), "tx_gone.txenc").exists());
    }
}
