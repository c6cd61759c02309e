/*
 * Runs the offline watch-time sync against a local portal stub, then checks the per-lesson,
 * per-date totals the stub adds up and which rows stay unsynced. Each test starts a stub, points
 * the system property at it and records three watch times. Sign-in comes from a cookie set on the
 * stub's URL, and going offline from clearing Robolectric's active network.
 */
package com.cyreto.course.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import com.cyreto.course.download.CyreToDownloadDBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class OfflineWatchSyncManagerTest {

    @Rule
    public TemporaryFolder portalFiles = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The stub keys totals by the date in each posted item, so the tests look totals up under
     * today's date in the same yyyy-MM-dd form.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    private PortalStub portal;
    private CyreToDownloadDBHelper db;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reports the one chosen.
        portal = new PortalStub(0, portalFiles.getRoot().toPath());
        System.setProperty("cyreto.portal.url", portal.url());
        db = new CyreToDownloadDBHelper(app);
        db.recordOfflineWatchTime("7", 2, "Physics", 30);
        db.recordOfflineWatchTime("7", 2, "Physics", 15);
        db.recordOfflineWatchTime("9", 3, "Chemistry", 20);
    }

    @After
    public void tearDown() {
        portal.stop();
        System.clearProperty("cyreto.portal.url");
    }

    /** Runs syncNow and waits until the sync manager's worker has done it. */
    private void syncAndWait() throws Exception {
        OfflineWatchSyncManager.syncNow(app);
        // The empty task is queued after syncNow's work, so when the static executor runs tasks in
        // submission order, waiting up to 20 seconds on its future also waits for the sync.
        Field executor = OfflineWatchSyncManager.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void signedInUnsyncedRowsArePostedAndMarkedSynced() throws Exception {
        CookieManager.getInstance().setCookie(portal.url(), "session=abc");

        syncAndWait();

        // Lesson 7 had 30 and 15 seconds recorded, so the stub holds 45.
        assertEquals(45, portal.secondsWatched("7", today));
        assertEquals(20, portal.secondsWatched("9", today));
        assertTrue(db.getUnsyncedWatchLogs().isEmpty());
        // Synced rows are not sent again.
        syncAndWait();
        assertEquals(45, portal.secondsWatched("7", today));
    }

    @Test
    public void rowsStayUnsyncedWhenSignedOutOrOffline() throws Exception {
        syncAndWait();
        assertEquals(0, portal.secondsWatched("7", today));
        // The test expects the three recordings to leave two unsynced rows, one for lesson 7 and
        // one for lesson 9.
        assertEquals(2, db.getUnsyncedWatchLogs().size());

        CookieManager.getInstance().setCookie(portal.url(), "session=abc");
        // The cookie is set first, so in this second sync only the network is missing; clearing
        // the active network makes the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        syncAndWait();
        assertEquals(0, portal.secondsWatched("7", today));
        assertEquals(2, db.getUnsyncedWatchLogs().size());
    }
}
