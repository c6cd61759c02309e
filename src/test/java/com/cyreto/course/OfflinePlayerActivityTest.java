/*
 * Robolectric tests for OfflinePlayerActivity. They check that a lesson reached by tapping through
 * the downloads screen plays from its encrypted vault file and steps through playback speeds. They
 * also check that watched seconds are stored in the database, and that a missing file closes the
 * screen with a toast. Every test runs with no active network, so the watch-time sync sends
 * nothing. Playback runs on the player's own thread, so advance moves the main looper's clock in
 * 100 ms steps with short real sleeps between them.
 */
package com.cyreto.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.cyreto.course.download.CyreToDownloadDBHelper;
import com.cyreto.course.download.DownloadedLesson;
import com.cyreto.course.sync.OfflineWatchLog;
import com.google.android.material.button.MaterialButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlayerActivityTest {

    static byte[] clip() throws Exception {
        // A real media clip is needed so the player can reach the ready state.
        try (InputStream in = OfflinePlayerActivityTest.class.getResourceAsStream("/clip.mp4")) {
            return in.readAllBytes();
        }
    }

    @Before
    public void offline() {
        // The player syncs watch time as it flushes; with no network it sends nothing.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the connectivity check report offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Moves the main looper's clock on, giving the player's own thread time to keep up. */
    static void advance(long millis) throws InterruptedException {
        // For example, advance(3000) makes 30 steps: 30 idles of 100 ms each and about 150 ms of
        // real sleep in total.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Taps the lesson row as a user would, and returns the intent that it starts the player with. */
    static Intent tapLesson(DownloadedLesson lesson) throws Exception {
        OfflineDownloadsActivity downloads = OfflineDownloadsActivityTest.start();
        // Opens the only course card; in the lesson list, row 0 is the chapter header and row 1 is
        // the lesson.
        OfflineDownloadsActivityTest.list(downloads).getChildAt(0).performClick();
        OfflineDownloadsActivityTest.layOut(downloads);
        OfflineDownloadsActivityTest.list(downloads).getChildAt(1).performClick();
        return shadowOf(downloads).getNextStartedActivity();
    }

    static Player player(ActivityController<OfflinePlayerActivity> controller) {
        // This is null when no player was created, which the missing-file test relies on.
        return ((PlayerView) controller.get().findViewById(R.id.playerView)).getPlayer();
    }

    @Test
    public void aTappedLessonPlaysFromTheVaultWithItsSpeedStepsAndBack() throws Exception {
        DownloadedLesson lesson = OfflineDownloadsActivityTest.addLesson("7", "Physics", "Motion", clip());
        Intent intent = tapLesson(lesson);
        assertEquals(OfflinePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(lesson.getLocalFilePath(), intent.getStringExtra("file_path"));
        assertEquals("7", intent.getStringExtra("lesson_id"));
        assertEquals("Physics", intent.getStringExtra("course_title"));

        ActivityController<OfflinePlayerActivity> controller =
                Robolectric.buildActivity(OfflinePlayerActivity.class, intent).setup();
        Player player = player(controller);
        advance(3000);
        // After three seconds the player is expected to be ready, playing, and past the first
        // second.
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() > 1000);

        MaterialButton speed = controller.get().findViewById(R.id.btnPlaybackSpeed);
        // Each tap moves to the next speed, and after 2.0 the cycle returns to 1.0. The label is
        // the float followed by "x", for example "1.25x" or "2.0x".
        float[] steps = {1.25f, 1.5f, 1.75f, 2.0f, 1.0f};
        for (float step : steps) {
            speed.performClick();
            assertEquals(step + "x", speed.getText().toString());
            assertEquals(step, player.getPlaybackParameters().speed, 0.001f);
        }

        controller.get().findViewById(R.id.btnPlayerBack).performClick();
        assertTrue(controller.get().isFinishing());
        // Tears the activity down so the player is released before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void playingSecondsAreFlushedAtThirtyAndOnLeavingButPausedOnesAreNot() throws Exception {
        DownloadedLesson lesson = OfflineDownloadsActivityTest.addLesson("8", "Physics", "Motion", clip());
        ActivityController<OfflinePlayerActivity> controller =
                Robolectric.buildActivity(OfflinePlayerActivity.class, tapLesson(lesson)).setup();
        CyreToDownloadDBHelper db = new CyreToDownloadDBHelper(RuntimeEnvironment.getApplication());

        // 31 seconds passes the 30-second flush, which should leave one log row of 30 seconds for
        // this lesson, dated today in yyyy-MM-dd.
        advance(31_000);
        List<OfflineWatchLog> logs = db.getUnsyncedWatchLogs();
        assertEquals(1, logs.size());
        assertEquals("8", logs.get(0).getLessonId());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), logs.get(0).getWatchedDate());
        assertEquals(30, logs.get(0).getSeconds());

        player(controller).pause();
        // The position in whole seconds plus one gives an upper bound on the seconds actually
        // played.
        long playedSeconds = player(controller).getCurrentPosition() / 1000 + 1;
        // Five paused seconds must not be counted.
        advance(5_000);
        // Leaving the screen flushes the remaining seconds. They go into the same row, which must
        // now hold more than 30 but no more than the seconds played.
        controller.pause().stop().destroy();

        logs = db.getUnsyncedWatchLogs();
        assertEquals(1, logs.size());
        int seconds = logs.get(0).getSeconds();
        assertTrue("seconds: " + seconds, seconds > 30 && seconds <= playedSeconds);
    }

    @Test
    public void aMissingFileShowsAToastAndClosesWithoutAPlayer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflinePlayerActivity.class)
                .putExtra("file_path", new File("/nowhere/tx_0.txenc").getPath());
        ActivityController<OfflinePlayerActivity> controller =
                Robolectric.buildActivity(OfflinePlayerActivity.class, intent).setup();

        assertTrue(controller.get().isFinishing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // The screen closes before any player is attached to the view.
        assertNull(player(controller));
    }
}
