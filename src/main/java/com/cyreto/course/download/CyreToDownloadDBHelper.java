/*
 * Keeps downloaded lessons and offline watch time in one SQLite database. Lesson rows are written
 * whole by insertOrUpdate, moved between states by updateStatus, and read back through
 * cursorToLesson for the completed list and single lookups. Watch time passes through three
 * synchronized methods in order: recordOfflineWatchTime adds seconds to an unsynced row per lesson
 * and day, getUnsyncedWatchLogs reads a batch for sending, and markWatchLogsSynced settles that
 * batch afterwards. onCreate builds both tables on a new database, while onUpgrade and onOpen
 * bring older ones to the same layout.
 */
package com.cyreto.course.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyreto.course.sync.OfflineWatchLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CyreToDownloadDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cyreto_downloads.db";
    /**
     * Raising this makes the framework call onUpgrade with the stored older value, so each new
     * step there needs its own oldVersion check.
     */
    private static final int DATABASE_VERSION = 3;

    public static final String TABLE_NAME = "offline_lessons";
    public static final String COL_ID = "id";
    public static final String COL_LESSON_ID = "lesson_id";
    public static final String COL_TITLE = "title";
    public static final String COL_COURSE_TITLE = "course_title";
    public static final String COL_CHAPTER_TITLE = "chapter_title";
    public static final String COL_FILE_PATH = "file_path";
    public static final String COL_THUMB_PATH = "thumb_path";
    public static final String COL_FILE_SIZE = "file_size";
    public static final String COL_DURATION = "duration";
    /**
     * The completed list and the byte total read only rows holding 1, while the download list
     * adapter shows a progress bar for 0.
     */
    public static final String COL_STATUS = "status";
    public static final String COL_CREATED_AT = "created_at";

    // Offline watch time table
    public static final String TABLE_WATCH_LOG = "offline_watch_log";
    public static final String COL_WL_ID = "id";
    public static final String COL_WL_LESSON_ID = "lesson_id";
    public static final String COL_WL_COURSE_ID = "course_id";
    public static final String COL_WL_COURSE_TITLE = "course_title";
    public static final String COL_WL_SECONDS = "seconds";
    /**
     * Holds a yyyy-MM-dd day string; together with the lesson id and synced = 0 it picks the row
     * that new seconds are added to.
     */
    public static final String COL_WL_WATCHED_DATE = "watched_date";
    public static final String COL_WL_SYNCED = "synced";

    public CyreToDownloadDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database gets the chapter column here directly, so onUpgrade's version steps never
        // run for it.
        String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COL_LESSON_ID + " TEXT UNIQUE, " +
                        COL_TITLE + " TEXT, " +
                        COL_COURSE_TITLE + " TEXT, " +
                        COL_CHAPTER_TITLE + " TEXT, " +
                        COL_FILE_PATH + " TEXT, " +
                        COL_THUMB_PATH + " TEXT, " +
                        COL_FILE_SIZE + " INTEGER DEFAULT 0, " +
                        COL_DURATION + " TEXT, " +
                        COL_STATUS + " INTEGER DEFAULT 0, " +
                        COL_CREATED_AT + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
        db.execSQL(CREATE_TABLE);
        createWatchLogTable(db);
    }

    private void createWatchLogTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets onCreate, onUpgrade and onOpen all call this without failing.
        // lesson_id is not unique: a lesson can have rows for many days, and both a synced and an
        // unsynced row for one day.
        String CREATE_WATCH_LOG =
                "CREATE TABLE IF NOT EXISTS " + TABLE_WATCH_LOG + " (" +
                        COL_WL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COL_WL_LESSON_ID + " TEXT, " +
                        COL_WL_COURSE_ID + " INTEGER DEFAULT 1, " +
                        COL_WL_COURSE_TITLE + " TEXT, " +
                        COL_WL_SECONDS + " INTEGER DEFAULT 0, " +
                        COL_WL_WATCHED_DATE + " TEXT, " +
                        COL_WL_SYNCED + " INTEGER DEFAULT 0, " +
                        COL_CREATED_AT + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
        db.execSQL(CREATE_WATCH_LOG);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative: version 1 runs both blocks, version 2 only the second. The ALTER
        // throws when the column is already there, and catching it lets the table step still run.
        if (oldVersion < 2) {
            try {
                // Add the chapter_title column
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_CHAPTER_TITLE + " TEXT");
            } catch (Exception e) {
                // Ignore if column exists
            }
        }
        if (oldVersion < 3) {
            createWatchLogTable(db);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Make sure the chapter column and watch log table exist on every open
        try {
            // SQLite has no ADD COLUMN IF NOT EXISTS, so this ALTER throws on every open once the
            // column exists and the exception is dropped.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_CHAPTER_TITLE + " TEXT");
        } catch (Exception e) {
            // Already exists
        }
        createWatchLogTable(db);
    }

    /**
     * Because lesson_id is unique, CONFLICT_REPLACE deletes any existing row for the lesson and
     * inserts a new one, so that row gets a fresh id and created_at. Returns the new row id, or -1
     * on error.
     */
    public long insertOrUpdate(DownloadedLesson lesson) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_LESSON_ID, lesson.getLessonId());
        values.put(COL_TITLE, lesson.getTitle());
        values.put(COL_COURSE_TITLE, lesson.getCourseTitle());
        values.put(COL_CHAPTER_TITLE, lesson.getChapterTitle());
        values.put(COL_FILE_PATH, lesson.getLocalFilePath());
        values.put(COL_THUMB_PATH, lesson.getThumbnailPath());
        values.put(COL_FILE_SIZE, lesson.getFileSize());
        values.put(COL_DURATION, lesson.getDuration());
        values.put(COL_STATUS, lesson.getStatus());

        return db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A fileSize of 0 or less keeps the stored size, so updateStatus(id, 1, 0) only changes the
     * status. An unknown lessonId updates no row and raises no error.
     */
    public void updateStatus(String lessonId, int status, long fileSize) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_STATUS, status);
        if (fileSize > 0) {
            values.put(COL_FILE_SIZE, fileSize);
        }
        db.update(TABLE_NAME, values, COL_LESSON_ID + " = ?", new String[]{lessonId});
    }

    /**
     * Returns only status 1 rows, grouped by course then chapter, with id as tiebreaker. SQLite
     * sorts NULL before text, so lessons without a chapter title lead their course.
     */
    public List<DownloadedLesson> getAllCompletedDownloads() {
        List<DownloadedLesson> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Query sorted by course_title then chapter_title
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_STATUS + " = 1 ORDER BY "
                + COL_COURSE_TITLE + " ASC, " + COL_CHAPTER_TITLE + " ASC, " + COL_ID + " ASC";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                list.add(cursorToLesson(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public DownloadedLesson getLesson(String lessonId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_LESSON_ID + " = ? LIMIT 1";
        Cursor cursor = db.rawQuery(query, new String[]{lessonId});
        DownloadedLesson lesson = null;
        if (cursor.moveToFirst()) {
            lesson = cursorToLesson(cursor);
        }
        cursor.close();
        return lesson;
    }

    /**
     * Reads the row under the cursor, which callers must already have moved onto a row. Every
     * column but chapter_title uses getColumnIndexOrThrow, so a query lacking one fails here.
     */
    private DownloadedLesson cursorToLesson(Cursor cursor) {
        DownloadedLesson l = new DownloadedLesson();
        l.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)));
        l.setLessonId(cursor.getString(cursor.getColumnIndexOrThrow(COL_LESSON_ID)));
        l.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE)));
        l.setCourseTitle(cursor.getString(cursor.getColumnIndexOrThrow(COL_COURSE_TITLE)));
        
        // Handle chapter_title in case column is missing
        int chapterIdx = cursor.getColumnIndex(COL_CHAPTER_TITLE);
        if (chapterIdx != -1) {
            l.setChapterTitle(cursor.getString(chapterIdx));
        }

        l.setLocalFilePath(cursor.getString(cursor.getColumnIndexOrThrow(COL_FILE_PATH)));
        l.setThumbnailPath(cursor.getString(cursor.getColumnIndexOrThrow(COL_THUMB_PATH)));
        l.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow(COL_FILE_SIZE)));
        l.setDuration(cursor.getString(cursor.getColumnIndexOrThrow(COL_DURATION)));
        l.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COL_STATUS)));
        l.setCreatedAt(cursor.getString(cursor.getColumnIndexOrThrow(COL_CREATED_AT)));
        return l;
    }

    public void deleteLesson(String lessonId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, COL_LESSON_ID + " = ?", new String[]{lessonId});
    }

    /**
     * Pending downloads are left out of the sum. An aggregate query always yields one row, so
     * moveToFirst succeeds even when no lesson is completed.
     */
    public long getTotalVaultBytes() {
        long total = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT SUM(" + COL_FILE_SIZE + ") FROM " + TABLE_NAME + " WHERE " + COL_STATUS + " = 1";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            total = cursor.getLong(0);
        }
        cursor.close();
        return total;
    }

    // ══════════════════════════════════════════════════════
    // Offline Watch Log
    // ══════════════════════════════════════════════════════

    /**
     * Record watched time for a lesson offline. Adds to today's unsynced row for the lesson or creates a new one.
     */
    public synchronized void recordOfflineWatchTime(String lessonId, int courseId, String courseTitle, int deltaSeconds) {
        // synchronized keeps the lookup and the following update or insert from interleaving with
        // another call on this helper, which could lose seconds or add a second row. Zero or
        // negative deltas return before any database work.
        if (deltaSeconds <= 0) return;

        SQLiteDatabase db = this.getWritableDatabase();
        // Uses the device's date in its default time zone, so time watched after local midnight
        // goes into a new row.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        // A null lessonId is looked up and stored as "0", so all such calls share one row per day.
        Cursor cursor = db.rawQuery(
                "SELECT id, seconds FROM " + TABLE_WATCH_LOG +
                " WHERE " + COL_WL_LESSON_ID + " = ? AND " + COL_WL_WATCHED_DATE + " = ? AND " + COL_WL_SYNCED + " = 0 LIMIT 1",
                new String[]{lessonId != null ? lessonId : "0", today}
        );

        // Example: 30 then 45 seconds for one lesson on one day leave a single unsynced row
        // holding 75. A synced row is never matched, so later time starts a new row.
        if (cursor.moveToFirst()) {
            long recordId = cursor.getLong(0);
            int currentSeconds = cursor.getInt(1);
            ContentValues cv = new ContentValues();
            cv.put(COL_WL_SECONDS, currentSeconds + deltaSeconds);
            db.update(TABLE_WATCH_LOG, cv, COL_WL_ID + " = ?", new String[]{String.valueOf(recordId)});
        } else {
            ContentValues cv = new ContentValues();
            cv.put(COL_WL_LESSON_ID, lessonId != null ? lessonId : "0");
            // A courseId of 0 or less becomes 1 and a null title a fixed default; these are set
            // only when the row is created, never on later additions.
            cv.put(COL_WL_COURSE_ID, courseId > 0 ? courseId : 1);
            cv.put(COL_WL_COURSE_TITLE, courseTitle != null ? courseTitle : "CyreTo Course");
            cv.put(COL_WL_SECONDS, deltaSeconds);
            cv.put(COL_WL_WATCHED_DATE, today);
            cv.put(COL_WL_SYNCED, 0);
            db.insert(TABLE_WATCH_LOG, null, cv);
        }
        cursor.close();
    }

    /**
     * Get up to 50 unsynced offline watch logs, oldest first.
     */
    public synchronized List<OfflineWatchLog> getUnsyncedWatchLogs() {
        // The SELECT names its columns so the positional getters below match the OfflineWatchLog
        // constructor's order. Rows come oldest first by id, 50 at most, and those still unsynced
        // come back on the next call.
        List<OfflineWatchLog> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT id, lesson_id, course_id, course_title, seconds, watched_date, synced FROM " + TABLE_WATCH_LOG +
                " WHERE " + COL_WL_SYNCED + " = 0 ORDER BY " + COL_WL_ID + " ASC LIMIT 50",
                null
        );
        if (cursor.moveToFirst()) {
            do {
                OfflineWatchLog log = new OfflineWatchLog(
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getInt(2),
                        cursor.getString(3),
                        cursor.getInt(4),
                        cursor.getString(5),
                        cursor.getInt(6)
                );
                list.add(log);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Mark the given watch logs as synced. A row still holding the seconds that were read for the
     * sync is marked synced. A row that gained seconds since then keeps only those, unsynced, so
     * they go out with the next sync.
     */
    public synchronized void markWatchLogsSynced(List<OfflineWatchLog> logs) {
        // Null or empty input runs no query.
        if (logs == null || logs.isEmpty()) return;
        SQLiteDatabase db = this.getWritableDatabase();
        // Example: a log read with 120 seconds. If the row still holds 120, the first UPDATE marks
        // it synced and the second matches nothing, since it needs synced = 0. If 30 more seconds
        // arrived meanwhile, the row holds 150, the first UPDATE skips it and the second leaves 30
        // unsynced. The order matters: subtracting first would drop the row to 0, the first UPDATE
        // would never match, and a 0-second row would stay unsynced.
        for (OfflineWatchLog log : logs) {
            db.execSQL("UPDATE " + TABLE_WATCH_LOG + " SET " + COL_WL_SYNCED + " = 1 WHERE " + COL_WL_ID + " = ? AND "
                    + COL_WL_SECONDS + " = ?", new Object[]{log.getId(), log.getSeconds()});
            db.execSQL("UPDATE " + TABLE_WATCH_LOG + " SET " + COL_WL_SECONDS + " = " + COL_WL_SECONDS + " - ? WHERE "
                    + COL_WL_ID + " = ? AND " + COL_WL_SYNCED + " = 0", new Object[]{log.getSeconds(), log.getId()});
        }
    }
}
