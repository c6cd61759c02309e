/*
 * Robolectric tests for OfflineDownloadsActivity's two-level list: course cards with a storage
 * banner, then one course's lessons grouped under chapter headers, together with back navigation
 * and deletion. The static helpers are also used by the other test classes. addLesson writes an
 * encrypted vault file and a status-1 database row, as a finished download would;
 * freshDownloadManager clears the singleton; start and layOut create the activity and force the
 * RecyclerView to measure and lay out. Once that is done, rows exist as children, and the tests
 * read their texts by view id and click rows and buttons.
 */
package com.cyreto.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cyreto.course.download.CyreToDownloadDBHelper;
import com.cyreto.course.download.DownloadedLesson;
import com.cyreto.course.download.OfflineCoursesAdapter;
import com.cyreto.course.download.VideoDownloadManager;
import com.cyreto.course.security.SecureStorageManager;
import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadsActivityTest {

    /**
     * One binary megabyte, the same divisor the size formatting uses, so content of 2 * MB shows
     * as "2.0 MB".
     */
    private static final long MB = 1024 * 1024;

    static DownloadedLesson addLesson(String id, String course, String chapter, long size) throws Exception {
        // The content is zero-filled; the cast is fine for the few megabytes used here.
        return addLesson(id, course, chapter, new byte[(int) size]);
    }

    /** Puts a completed lesson in the database, its content encrypted in the vault as a download leaves it. */
    static DownloadedLesson addLesson(String id, String course, String chapter, byte[] content) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        SecureStorageManager vault = new SecureStorageManager(context);
        // The same tx_<id>.txenc naming a download uses.
        File file = new File(vault.getVaultDirectory(), "tx_" + id + ".txenc");
        // Closing the stream before the length is read below ensures the whole encrypted file is
        // on disk.
        try (OutputStream out = vault.getEncryptedOutputStream(file)) {
            out.write(content);
        }
        DownloadedLesson lesson = new DownloadedLesson();
        lesson.setLessonId(id);
        lesson.setTitle("Lesson " + id);
        lesson.setCourseTitle(course);
        lesson.setChapterTitle(chapter);
        lesson.setLocalFilePath(file.getAbsolutePath());
        // The stored size is that of the encrypted file, so the sizes asserted later come from
        // these files, formatted to one decimal.
        lesson.setFileSize(file.length());
        // Status 1 is what makes the lesson count as downloaded.
        lesson.setStatus(1);
        new CyreToDownloadDBHelper(context).insertOrUpdate(lesson);
        return lesson;
    }

    /** The download manager is process-wide: each test gets a fresh one, as a new process would. */
    static void freshDownloadManager() throws Exception {
        // Nulling the static instance by reflection makes the next getInstance build a new
        // manager.
        java.lang.reflect.Field instance = VideoDownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static OfflineDownloadsActivity start() throws Exception {
        freshDownloadManager();
        OfflineDownloadsActivity activity = Robolectric.buildActivity(OfflineDownloadsActivity.class).setup().get();
        layOut(activity);
        return activity;
    }

    static void layOut(OfflineDownloadsActivity activity) {
        // Any work posted to the main looper runs first, so the adapter has its data before
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = activity.findViewById(R.id.rvDownloadedLessons);
        // Measuring and laying out by hand at 1080 by 4000 leaves room for every row these tests
        // create, so getChildCount equals the number of items.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static RecyclerView list(OfflineDownloadsActivity activity) {
        return activity.findViewById(R.id.rvDownloadedLessons);
    }

    @Test
    public void showsTheEmptyViewWhenNothingIsDownloaded() throws Exception {
        // A lesson still downloading is not offline yet.
        DownloadedLesson pending = addLesson("p1", "Physics", "Motion", MB);
        // The same lesson id saved again with status 0, as a download still in progress.
        pending.setStatus(0);
        new CyreToDownloadDBHelper(RuntimeEnvironment.getApplication()).insertOrUpdate(pending);

        OfflineDownloadsActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyDownloadsView).getVisibility());
        assertEquals(View.GONE, list(activity).getVisibility());
        assertEquals(activity.getString(R.string.offline_downloads),
                ((MaterialToolbar) activity.findViewById(R.id.toolbarDownloads)).getTitle().toString());
    }

    @Test
    public void showsOneCardPerCourseAndTheStorageBanner() throws Exception {
        addLesson("1", "Physics", "Motion", MB);
        addLesson("2", "Physics", "Waves", 2 * MB);
        addLesson("3", "Chemistry", "Atoms", MB / 2);

        OfflineDownloadsActivity activity = start();
        RecyclerView rv = list(activity);

        assertEquals(View.GONE, activity.findViewById(R.id.emptyDownloadsView).getVisibility());
        assertTrue(rv.getAdapter() instanceof OfflineCoursesAdapter);
        // Three lessons across two courses give two cards.
        assertEquals(2, rv.getChildCount());
        // Sorted by course title: Chemistry, then Physics.
        View chemistry = rv.getChildAt(0);
        View physics = rv.getChildAt(1);
        assertEquals("Chemistry", text(chemistry, R.id.tvCourseCardTitle));
        assertTrue(text(chemistry, R.id.tvCourseCardLessonCount).startsWith("1"));
        // Chemistry holds one half-megabyte lesson, and Physics holds 1 MB plus 2 MB, which gives
        // 3.0 MB.
        assertEquals("0.5 MB", text(chemistry, R.id.tvCourseCardTotalSize));
        assertEquals("Physics", text(physics, R.id.tvCourseCardTitle));
        assertTrue(text(physics, R.id.tvCourseCardLessonCount).startsWith("2"));
        assertEquals("3.0 MB", text(physics, R.id.tvCourseCardTotalSize));

        String banner = ((TextView) activity.findViewById(R.id.tvStorageInfo)).getText().toString();
        // The banner carries the course count 2 and the lesson count 3, each followed by the same
        // suffix characters.
        assertTrue(banner, banner.contains(" 2\u099f\u09bf"));
        assertTrue(banner, banner.contains(" 3\u099f\u09bf"));
        // The total is 1 + 2 + 0.5 = 3.5 MB.
        assertTrue(banner, banner.contains("(3.5 MB)"));
    }

    @Test
    public void aCourseCardOpensItsLessonsByChapterAndBackReturnsToTheCards() throws Exception {
        addLesson("1", "Physics", "Motion", MB);
        addLesson("2", "Physics", "Waves", 2 * MB);
        addLesson("3", "Physics", "Motion", MB);
        addLesson("4", "Chemistry", "Atoms", MB);
        OfflineDownloadsActivity activity = start();
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbarDownloads);

        // The first pass leaves through the toolbar's navigation button and the second through the
        // back key; each must return to the cards, not finish the activity.
        for (int way = 0; way < 2; way++) {
            // Index 1 is Physics, since the cards are sorted by course title.
            list(activity).getChildAt(1).performClick();
            layOut(activity);
            RecyclerView rv = list(activity);
            assertEquals("Physics", toolbar.getTitle().toString());
            // Five rows: the Motion header, lessons 1 and 3, the Waves header, then lesson 2.
            assertEquals(5, rv.getChildCount());
            assertEquals("Physics", text(rv.getChildAt(0), R.id.tvHeaderCourse));
            assertTrue(text(rv.getChildAt(0), R.id.tvHeaderChapter).endsWith("Motion"));
            assertEquals("Lesson 1", text(rv.getChildAt(1), R.id.tvItemTitle));
            assertEquals("Lesson 3", text(rv.getChildAt(2), R.id.tvItemTitle));
            assertTrue(text(rv.getChildAt(2), R.id.tvItemSize).endsWith("1.0 MB"));
            // A drawable is set even though addLesson gives the lesson no thumbnail path.
            assertNotNull(((ImageView) rv.getChildAt(2).findViewById(R.id.ivItemThumb)).getDrawable());
            assertTrue(text(rv.getChildAt(3), R.id.tvHeaderChapter).endsWith("Waves"));
            assertEquals("Lesson 2", text(rv.getChildAt(4), R.id.tvItemTitle));
            assertTrue(text(rv.getChildAt(4), R.id.tvItemSize).endsWith("2.0 MB"));

            if (way == 0) {
                navigationButton(toolbar).performClick();
            } else {
                // A full back press is a down event followed by an up event.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            layOut(activity);
            assertFalse(activity.isFinishing());
            assertEquals(activity.getString(R.string.offline_downloads), toolbar.getTitle().toString());
            assertTrue(list(activity).getAdapter() instanceof OfflineCoursesAdapter);
        }
    }

    private static View navigationButton(MaterialToolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's navigation icon is its ImageButton child.
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    @Test
    public void deletingTheLastLessonOfACourseRemovesItsFileRowAndCard() throws Exception {
        DownloadedLesson chemistry = addLesson("4", "Chemistry", "Atoms", MB);
        addLesson("1", "Physics", "Motion", MB);
        OfflineDownloadsActivity activity = start();

        // Opens Chemistry, the first card after sorting.
        list(activity).getChildAt(0).performClick();
        layOut(activity);
        // Row 0 is the Atoms header, so row 1 is the course's only lesson.
        list(activity).getChildAt(1).findViewById(R.id.btnItemDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the deletion in the dialog it opens.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        layOut(activity);

        // Deletion removes both the encrypted file and the database row.
        assertFalse(new File(chemistry.getLocalFilePath()).exists());
        assertNull(new CyreToDownloadDBHelper(activity).getLesson("4"));
        RecyclerView rv = list(activity);
        assertTrue(rv.getAdapter() instanceof OfflineCoursesAdapter);
        // With its last lesson gone, Chemistry's card disappears and the view returns to the card
        // list.
        assertEquals(1, rv.getChildCount());
        assertEquals("Physics", text(rv.getChildAt(0), R.id.tvCourseCardTitle));
    }
}
