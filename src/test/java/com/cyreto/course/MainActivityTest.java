/*
 * Robolectric tests that drive MainActivity against a local PortalStub, which serves lesson files
 * written into a temporary folder. They cover loading the portal, the offline screen, and the
 * whole path from a page request to an encrypted vault file. Before each test the stub is started,
 * the cyreto.portal.url property is pointed at it and the process-wide download manager is reset;
 * afterwards both URL properties are cleared. A request is made by invoking the bridge from a
 * separate thread, as the WebView does, and then the main looper is idled until the download
 * service is seen to stop. Two tests hold a raw ServerSocket unanswered, so that a download stays
 * pending for as long as needed.
 */
package com.cyreto.course;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A new folder for each test holds the <id>.mp4 files the stub serves.
     */
    @Rule
    public TemporaryFolder portalFiles = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private PortalStub portal;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalStub(0, portalFiles.getRoot().toPath());
        // The first test checks that the WebView loaded exactly portal.url(), so the activity's
        // portal address is taken from this property.
        System.setProperty("cyreto.portal.url", portal.url());
        // Without this reset, the manager and the listener from a previous test's activity would
        // carry over into this one.
        OfflineDownloadsActivityTest.freshDownloadManager();
    }

    @After
    public void stopPortal() {
        portal.stop();
        System.clearProperty("cyreto.portal.url");
        // One test sets the course URL. Clearing it here keeps it from leaking into later tests.
        System.clearProperty("cyreto.course.url");
    }

    private static String nextActivity(MainActivity activity) {
        // Takes the next queued start, so each call sees the next activity that was started.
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
        // Calls the chrome client the activity registered directly, first with 40 and then with
        // 100, to check the bar's value and that it hides at 100.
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
        // The real network info is kept so it can be restored later; setting null makes the
        // connectivity check report no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        View offline = activity.findViewById(R.id.offlineScreen);

        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webProgressBar).getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());
        // Retrying while still offline must keep the offline screen and load nothing.
        activity.findViewById(R.id.btnRetryInternet).performClick();
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());

        // Restoring the network lets the next retry load the portal.
        shadowOf(cm).setActiveNetworkInfo(online);
        activity.findViewById(R.id.btnRetryInternet).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(portal.url(), shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.btnGoDownloads).performClick();
        assertEquals(OfflineDownloadsActivity.class.getName(), nextActivity(activity));
    }

    /** Calls the page's Android.downloadLesson from another thread, as the WebView does. */
    private void callBridge(MainActivity activity, String id, String streamUrl) throws Exception {
        // Robolectric's WebView shadow returns the object registered under that name.
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
        Method call = bridge.getClass().getMethod("downloadLesson",
                String.class, String.class, String.class, String.class, String.class, String.class);
        // The bridge is a private inner class, so invoking its public method by reflection from
        // here needs access switched on.
        call.setAccessible(true);
        // An exception thrown on the other thread cannot escape the lambda. It is kept here and
        // rethrown on the test thread.
        Exception[] failure = new Exception[1];
        Thread page = new Thread(() -> {
            try {
                call.invoke(bridge, id, "Title " + id, "Physics", "Motion", streamUrl, "");
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        page.start();
        // Joining first ensures the runnable the bridge posted is already queued when the looper
        // is idled below.
        page.join();
        if (failure[0] != null) throw failure[0];
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the service is stopped, and returns that stop, or null. */
    private Intent awaitStop() throws InterruptedException {
        Intent stopped = null;
        // The loop runs at most 1000 rounds of 10 ms, about 10 seconds. Each round idles the main
        // looper so work posted there, such as a stop request, can run.
        for (int i = 0; i < 1000 && stopped == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // This stays null until a stopService call has been recorded.
            stopped = shadowOf(app).getNextStoppedService();
        }
        return stopped;
    }

    /**
     * Asks for a lesson from the page, waits for the service to stop, and returns the intent that
     * started it.
     */
    private Intent downloadFromPage(MainActivity activity, String id, String streamUrl) throws Exception {
        callBridge(activity, id, streamUrl);
        // Consumes the start the bridge caused; a lesson already in the vault leaves nothing here.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("service started", started);
        assertEquals(VideoDownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals("Title " + id, started.getStringExtra("title"));
        // A stop means the only download in flight ended, whether it completed or failed.
        assertNotNull("service stopped", awaitStop());
        return started;
    }

    private byte[] portalLesson(String id) throws Exception {
        // 200,000 bytes seeded by the id's hash, so the same id always gives the same content.
        // They are written where the stub serves them as <id>.mp4.
        byte[] lessonBytes = new byte[200_000];
        new Random(id.hashCode()).nextBytes(lessonBytes);
        Files.write(new File(portalFiles.getRoot(), id + ".mp4").toPath(), lessonBytes);
        return lessonBytes;
    }

    private File vaultFile(String id) {
        // The same tx_<id>.txenc name under the vault directory that a download is expected to
        // produce.
        return new File(new SecureStorageManager(app).getVaultDirectory(), "tx_" + id + ".txenc");
    }

    private void assertInVault(String id, byte[] lessonBytes) throws Exception {
        // Status 1 means the vault file is complete.
        assertEquals(1, new CyreToDownloadDBHelper(app).getLesson(id).getStatus());
        // Decrypting the vault file must give back exactly the bytes the portal served.
        try (InputStream in = new SecureStorageManager(app).getDecryptedInputStream(vaultFile(id))) {
            assertArrayEquals(lessonBytes, in.readAllBytes());
        }
    }

    @Test
    public void aLessonDownloadedFromThePageLandsEncryptedInTheVault() throws Exception {
        byte[] lessonBytes = portalLesson("l1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent service = downloadFromPage(activity, "l1", portal.url() + "/stream.php?id=l1");

        // Builds the service with the captured start intent and runs one start command, so the
        // notification it posts can be read. Its text should be the title extra.
        Notification shown = shadowOf(Robolectric.buildService(VideoDownloadService.class, service)
                .create().startCommand(0, 1).get()).getLastForegroundNotification();
        assertEquals("Title l1", shown.extras.getString(Notification.EXTRA_TEXT));
        DownloadedLesson lesson = new CyreToDownloadDBHelper(app).getLesson("l1");
        assertEquals(vaultFile("l1").getAbsolutePath(), lesson.getLocalFilePath());
        assertEquals(vaultFile("l1").length(), lesson.getFileSize());
        // The bytes on disk differ from the plain content, so the lesson is stored encrypted.
        assertFalse(java.util.Arrays.equals(lessonBytes, Files.readAllBytes(vaultFile("l1").toPath())));
        assertInVault("l1", lessonBytes);
    }

    @Test
    public void askedAgainADownloadedLessonStartsNoServiceAndIsNotFetched() throws Exception {
        byte[] lessonBytes = portalLesson("l1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        downloadFromPage(activity, "l1", portal.url() + "/stream.php?id=l1");
        // The source is deleted so that any second fetch would fail; the vault still holding the
        // original bytes below shows it was left alone.
        assertTrue(new File(portalFiles.getRoot(), "l1.mp4").delete());

        callBridge(activity, "l1", portal.url() + "/stream.php?id=l1");

        // Because the lesson is already downloaded, the bridge starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        assertInVault("l1", lessonBytes);
    }

    @Test
    public void emptyAndRelativeStreamUrlsResolveAgainstTheCourseUrlSetting() throws Exception {
        // With the course URL set, both an empty stream URL and one starting with "/" are expected
        // to resolve against it; for example "/stream.php?id=r1" resolves to the stub's stream
        // page.
        System.setProperty("cyreto.course.url", portal.url());
        byte[] first = portalLesson("e1");
        byte[] second = portalLesson("r1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        downloadFromPage(activity, "e1", "");
        downloadFromPage(activity, "r1", "/stream.php?id=r1");

        assertInVault("e1", first);
        assertInVault("r1", second);
    }

    @Test
    public void theServiceRunsUntilTheLastOfTwoDownloadsEnds() throws Exception {
        byte[] slowBytes = new byte[1000];
        byte[] fastBytes = portalLesson("fast");
        CyreToDownloadDBHelper db = new CyreToDownloadDBHelper(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The socket accepts connections but nothing answers until answer() is called, so the
        // download from it stays at status 0.
        try (ServerSocket held = new ServerSocket(0)) {
            callBridge(activity, "slow", "http://localhost:" + held.getLocalPort() + "/slow.mp4");
            callBridge(activity, "fast", portal.url() + "/stream.php?id=fast");
            // Polls up to about 10 seconds for the fast download to leave status 0.
            for (int i = 0; i < 1000 && db.getLesson("fast").getStatus() == 0; i++) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();

            assertInVault("fast", fastBytes);
            assertEquals(0, db.getLesson("slow").getStatus());
            // The slow lesson is still in the activity's downloading set, so the service must not
            // have stopped yet.
            assertNull(shadowOf(app).getNextStoppedService());

            // The held server now answers the slow download.
            answer(held, slowBytes);
        }
        assertInVault("slow", slowBytes);
    }

    /** Answers one request on the held server with the lesson, and waits for the service to stop. */
    private void answer(ServerSocket held, byte[] lessonBytes) throws Exception {
        try (Socket client = held.accept()) {
            BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // Reads and discards the request line and headers, up to the blank line that ends
            // them.
            while (!request.readLine().isEmpty()) { }
            OutputStream out = client.getOutputStream();
            // A minimal response: Content-Length and Connection: close tell the client where the
            // body ends.
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + lessonBytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(lessonBytes);
            out.flush();
            assertNotNull("service stopped", awaitStop());
        }
    }

    @Test
    public void askedTwiceWhileDownloadingALessonIsFetchedOnce() throws Exception {
        byte[] lessonBytes = new byte[1000];
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try (ServerSocket held = new ServerSocket(0)) {
            String url = "http://localhost:" + held.getLocalPort() + "/twice.mp4";
            callBridge(activity, "twice", url);
            // A second request for the same id while the first is still pending.
            callBridge(activity, "twice", url);

            answer(held, lessonBytes);
            // After the single answer, any further connection within one second would mean the
            // lesson was fetched twice.
            held.setSoTimeout(1000);
            try (Socket second = held.accept()) {
                fail("fetched a second time");
            } catch (SocketTimeoutException expected) {
            }
        }
        assertInVault("twice", lessonBytes);
    }

    @Test
    public void aStreamThatIsNotFoundEndsAsFailedWithNoFile() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No gone.mp4 exists in the folder. The download fails, yet the service still stops,
        // because an error ends the lesson too.
        downloadFromPage(activity, "gone", portal.url() + "/stream.php?id=gone");

        // Status 2 marks a failure, and no vault file is left behind.
        assertEquals(2, new CyreToDownloadDBHelper(app).getLesson("gone").getStatus());
        assertFalse(vaultFile("gone").exists());
    }
}
