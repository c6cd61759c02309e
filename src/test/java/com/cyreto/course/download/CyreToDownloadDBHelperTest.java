/*
 * Checks the download database helper on a Robolectric application context. The tests cover lesson
 * rows keyed by lesson id with completed-only listing and byte totals, an upgrade from a
 * hand-built version-one file, and watch-time rows recorded after the list a sync sends, which
 * must stay unsynced.
 */
package com.cyreto.course.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyreto.course.sync.OfflineWatchLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CyreToDownloadDBHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a lesson whose title and vault file path come from its id, e.g. id "a" gives "Lesson
     * a" and "/vault/tx_a.txenc".
     */
    private static DownloadedLesson lesson(String id, String course, long size, int status) {
        DownloadedLesson l = new DownloadedLesson();
        l.setLessonId(id);
        l.setTitle("Lesson " + id);
        l.setCourseTitle(course);
        l.setLocalFilePath("/vault/tx_" + id + ".txenc");
        l.setFileSize(size);
        l.setStatus(status);
        return l;
    }

    @Test
    public void rowsAreKeyedByLessonAndOnlyCompletedOnesCount() {
        CyreToDownloadDBHelper db = new CyreToDownloadDBHelper(context);
        // Four writes, two for "a": the second replaces the first, so "a" ends at 300 bytes with
        // status 1, "b" at 500 with status 0 and "c" at 700 with status 2.
        db.insertOrUpdate(lesson("a", "Physics", 100, 0));
        db.insertOrUpdate(lesson("a", "Physics 2", 300, 1));
        db.insertOrUpdate(lesson("b", "Chemistry", 500, 0));
        db.insertOrUpdate(lesson("c", "Chemistry", 700, 2));

        // The same lesson_id replaces its row.
        DownloadedLesson a = db.getLesson("a");
        assertEquals("Physics 2", a.getCourseTitle());
        assertEquals(300, a.getFileSize());
        // Only status 1 is listed and summed.
        assertEquals(1, db.getAllCompletedDownloads().size());
        // Only "a" has status 1, so the total is its 300 bytes; "c" at status 2 is left out.
        assertEquals(300, db.getTotalVaultBytes());

        // A status change without a size keeps the stored one; with one, it replaces it.
        db.updateStatus("b", 1, 0);
        assertEquals(500, db.getLesson("b").getFileSize());
        // Passing 350 replaces the 300 stored for "a"; with "b" now at status 1 too, the total
        // becomes 500 + 350 = 850.
        db.updateStatus("a", 1, 350);
        List<DownloadedLesson> done = db.getAllCompletedDownloads();
        assertEquals("b", done.get(0).getLessonId());
        assertEquals("a", done.get(1).getLessonId());
        assertEquals(850, db.getTotalVaultBytes());
        assertNull(db.getLesson("missing"));
    }

    @Test
    public void aVersionOneDatabaseGainsTheChapterColumnAndTheWatchLog() {
        // The file is built under the helper's database name before the helper opens it, with no
        // chapter column, no watch-log table and user_version 1, so the helper's first open must
        // upgrade it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("cyreto_downloads.db"), null);
        old.execSQL("CREATE TABLE offline_lessons (id INTEGER PRIMARY KEY AUTOINCREMENT, lesson_id TEXT UNIQUE,"
                + " title TEXT, course_title TEXT, file_path TEXT, thumb_path TEXT, file_size INTEGER DEFAULT 0,"
                + " duration TEXT, status INTEGER DEFAULT 0, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        old.execSQL("INSERT INTO offline_lessons (lesson_id, title, course_title, file_path, file_size, status)"
                + " VALUES ('old', 'Old lesson', 'Physics', '/vault/tx_old.txenc', 42, 1)");
        old.setVersion(1);
        old.close();

        CyreToDownloadDBHelper db = new CyreToDownloadDBHelper(context);
        List<DownloadedLesson> done = db.getAllCompletedDownloads();
        assertEquals(1, done.size());
        assertEquals("Old lesson", done.get(0).getTitle());
        // The upgraded row was written before the chapter column existed, so the column reads as
        // null.
        assertNull(done.get(0).getChapterTitle());

        DownloadedLesson withChapter = lesson("new", "Physics", 10, 1);
        withChapter.setChapterTitle("Motion");
        db.insertOrUpdate(withChapter);
        assertEquals("Motion", db.getLesson("new").getChapterTitle());
        db.recordOfflineWatchTime("new", 3, "Physics", 12);
        assertEquals(12, db.getUnsyncedWatchLogs().get(0).getSeconds());
        try (Cursor c = db.getReadableDatabase().rawQuery("PRAGMA user_version", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(3, c.getInt(0));
        }
    }

    @Test
    public void secondsRecordedWhileASyncIsUnderwayAreLeftForTheNextSync() {
        CyreToDownloadDBHelper db = new CyreToDownloadDBHelper(context);
        db.recordOfflineWatchTime("7", 2, "Physics", 30);
        // This list stands for what a sync sends; the 10 seconds recorded after it for the same
        // lesson and course must not be marked synced with it.
        List<OfflineWatchLog> sent = db.getUnsyncedWatchLogs();

        db.recordOfflineWatchTime("7", 2, "Physics", 10);
        db.markWatchLogsSynced(sent);

        List<OfflineWatchLog> left = db.getUnsyncedWatchLogs();
        assertEquals(1, left.size());
        assertEquals(10, left.get(0).getSeconds());
        db.markWatchLogsSynced(left);
        assertTrue(db.getUnsyncedWatchLogs().isEmpty());
    }
}
