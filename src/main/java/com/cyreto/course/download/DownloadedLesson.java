package com.cyreto.course.download;

/**
 * One row of offline_lessons. status is 0 while downloading, 1 when the vault file is complete and
 * 2 after a failure; fileSize is the encrypted file's size on disk.
 */
public class DownloadedLesson {
    private long id;
    private String lessonId;
    private String title;
    private String courseTitle;
    private String chapterTitle;
    private String localFilePath;
    private String thumbnailPath;
    private long fileSize;
    private String duration;
    private int status;
    private String createdAt;
    /**
     * Percent downloaded, shown while status is 0.
     */
    private int progress;

    public void setId(long id) { this.id = id; }

    public String getLessonId() { return lessonId; }
    public void setLessonId(String lessonId) { this.lessonId = lessonId; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getCourseTitle() { return courseTitle; }
    public void setCourseTitle(String courseTitle) { this.courseTitle = courseTitle; }

    public String getChapterTitle() { return chapterTitle; }
    public void setChapterTitle(String chapterTitle) { this.chapterTitle = chapterTitle; }

    public String getLocalFilePath() { return localFilePath; }
    public void setLocalFilePath(String localFilePath) { this.localFilePath = localFilePath; }

    public String getThumbnailPath() { return thumbnailPath; }
    public void setThumbnailPath(String thumbnailPath) { this.thumbnailPath = thumbnailPath; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    public int getProgress() { return progress; }

    /**
     * Same rule as OfflineCoursesAdapter.CourseSummary: binary megabytes with one decimal, and a
     * dash for a zero or negative size.
     */
    public String getFormattedSize() {
        if (fileSize <= 0) return "—";
        return String.format("%.1f MB", fileSize / (1024.0 * 1024.0));
    }
}
