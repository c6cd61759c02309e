/*
 * Read-only record of one locally logged span of lesson watching, as returned by the download
 * database helper and turned into one upload item by OfflineWatchSyncManager.
 */
package com.cyreto.course.sync;

public class OfflineWatchLog {
    private long id;
    private String lessonId;
    private int courseId;
    private String courseTitle;
    /**
     * The sync manager marks records with zero or fewer seconds as synced without uploading them.
     */
    private int seconds;
    private String watchedDate;
    /**
     * Kept as the stored int flag; nothing in this class interprets it.
     */
    private int synced;

    public OfflineWatchLog(long id, String lessonId, int courseId, String courseTitle, int seconds, String watchedDate, int synced) {
        this.id = id;
        this.lessonId = lessonId;
        this.courseId = courseId;
        this.courseTitle = courseTitle;
        this.seconds = seconds;
        this.watchedDate = watchedDate;
        this.synced = synced;
    }

    public long getId() { return id; }
    public String getLessonId() { return lessonId; }
    public int getCourseId() { return courseId; }
    public String getCourseTitle() { return courseTitle; }
    public int getSeconds() { return seconds; }
    public String getWatchedDate() { return watchedDate; }
    public int getSynced() { return synced; }
}
