/*
 * Downloads lesson videos over HTTP into encrypted files in a vault directory and keeps a database
 * record of each lesson's state. startDownload checks the record, registers the lesson with status
 * 0, resolves the stream URL and hands the transfer to a two-thread pool. The worker follows
 * redirects, streams the body through an encrypting output stream, and marks the record 1 on
 * success or 2 on failure. Progress, completion and errors are posted to the main thread, which
 * shows a toast and calls the single registered listener, while activeDownloads keeps a lesson
 * from having two workers at once.
 */
package com.cyreto.course.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.cyreto.course.security.SecureStorageManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoDownloadManager {
    private static VideoDownloadManager instance;
    private final Context context;
    private final SecureStorageManager secureStorageManager;
    private final CyreToDownloadDBHelper dbHelper;
    private final ExecutorService executorService;
    private final Handler mainHandler;
    /** Lessons whose worker has not ended yet. Each lesson has at most one, writing its file. */
    private final Set<String> activeDownloads = ConcurrentHashMap.newKeySet();

    public interface DownloadListener {
        void onProgress(String lessonId, int progress);
        void onCompleted(String lessonId);
        void onError(String lessonId, String message);
    }

    private DownloadListener listener;

    private VideoDownloadManager(Context context) {
        this.context = context.getApplicationContext();
        this.secureStorageManager = new SecureStorageManager(context);
        this.dbHelper = new CyreToDownloadDBHelper(context);
        // Two workers means at most two lessons transfer at once; later requests wait in the
        // pool's queue.
        this.executorService = Executors.newFixedThreadPool(2);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The first caller's context builds the only instance, and contexts passed later are ignored;
     * synchronized so two threads cannot both create one.
     */
    public static synchronized VideoDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoDownloadManager(context);
        }
        return instance;
    }

    /**
     * Only one listener is kept, and setting another replaces it. Posted callbacks read this field
     * when they run, so they reach whichever listener is set at that moment, or none if it is
     * null.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * True only for a record with status 1 whose file still exists and is non-empty; a record
     * whose file is missing or has zero length counts as not downloaded.
     */
    public boolean isLessonDownloaded(String lessonId) {
        DownloadedLesson lesson = dbHelper.getLesson(lessonId);
        if (lesson != null && lesson.getStatus() == 1) {
            File file = new File(lesson.getLocalFilePath());
            return file.exists() && file.length() > 0;
        }
        return false;
    }

    /**
     * The course host that empty and relative stream URLs resolve against: the system property
     * cyreto.course.url, read on each use.
     */
    public static String courseUrl() {
        return System.getProperty("cyreto.course.url", "https://course.lernix.example");
    }

    /**
     * Passes the same default chapter title that the six-argument overload substitutes for a null
     * or empty one.
     */
    public void startDownload(String lessonId, String title, String courseTitle, String streamUrl, String thumbPath) {
        startDownload(lessonId, title, courseTitle, "\u09b8\u09be\u09a7\u09be\u09b0\u09a3 \u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc", streamUrl, thumbPath);
    }

    public void startDownload(String lessonId, String title, String courseTitle, String chapterTitle, String streamUrl, String thumbPath) {
        // When the lesson is already on disk, this shows a toast and reports completion at once on
        // the calling thread, without touching the record or starting a worker.
        if (isLessonDownloaded(lessonId)) {
            Toast.makeText(context, "ক্লাসটি ইতিমধ্যে অফলাইনে ডাউনলোড করা আছে!", Toast.LENGTH_SHORT).show();
            DownloadListener currentListener = listener;
            if (currentListener != null) currentListener.onCompleted(lessonId);
            return;
        }
        // Asked again while its download runs, a lesson starts nothing more.
        if (!activeDownloads.add(lessonId)) return;

        File vaultDir = secureStorageManager.getVaultDirectory();
        // Sanitize filename
        String safeId = lessonId.replaceAll("[^a-zA-Z0-9_-]", "");
        // Everything but ASCII letters, digits, underscore and hyphen is dropped, so lesson id
        // "ab/12.x" gives the file tx_ab12x.txenc.
        String fileName = "tx_" + safeId + ".txenc";
        File targetFile = new File(vaultDir, fileName);

        // Register the lesson as in progress (status 0)
        DownloadedLesson lesson = new DownloadedLesson();
        lesson.setLessonId(lessonId);
        lesson.setTitle(title);
        // Null or empty course and chapter titles fall back to fixed defaults.
        lesson.setCourseTitle(courseTitle != null && !courseTitle.isEmpty() ? courseTitle : "Lernix Course");
        lesson.setChapterTitle(chapterTitle != null && !chapterTitle.isEmpty() ? chapterTitle : "\u09b8\u09be\u09a7\u09be\u09b0\u09a3 \u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc");
        lesson.setLocalFilePath(targetFile.getAbsolutePath());
        lesson.setThumbnailPath(thumbPath);
        lesson.setStatus(0);
        dbHelper.insertOrUpdate(lesson);

        // Resolve the download URL
        final String downloadUrl;
        if (streamUrl == null || streamUrl.trim().isEmpty()) {
            downloadUrl = courseUrl() + "/stream.php?id=" + lessonId;
        } else if (streamUrl.startsWith("/")) {
            downloadUrl = courseUrl() + streamUrl;
        } else if (!streamUrl.startsWith("http://") && !streamUrl.startsWith("https://")) {
            downloadUrl = courseUrl() + "/" + streamUrl;
        } else {
            downloadUrl = streamUrl;
        }

        // Download and encrypt on a background worker
        executorService.execute(() -> {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                String currentUrl = downloadUrl;
                int redirectCount = 0;
                // Follows at most five hops by hand for 301, 302, 307 and 308 responses that reach
                // this point, resolving a relative Location against the URL just requested. A
                // redirect with no Location breaks out, and its code then fails the status check
                // below.
                while (redirectCount < 5) {
                    URL url = new URL(currentUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("User-Agent", "Lernix-Android-Native-Player/1.0");

                    // Send the WebView session cookies for this URL
                    try {
                        CookieManager cookieManager = CookieManager.getInstance();
                        // Cookies are looked up for each hop, so each redirected URL gets the
                        // cookies stored for it. Any failure here leaves the request without
                        // cookies instead of failing it.
                        String cookies = cookieManager.getCookie(currentUrl);
                        if (cookies != null && !cookies.isEmpty()) {
                            connection.setRequestProperty("Cookie", cookies);
                        }
                    } catch (Exception ignored) {}

                    // Timeouts are in milliseconds: 20 s to connect and 35 s for any single read.
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(35000);
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        responseCode == 307 ||
                        responseCode == 308) {
                        String locationHeader = connection.getHeaderField("Location");
                        if (locationHeader != null) {
                            if (!locationHeader.startsWith("http")) {
                                currentUrl = new URL(url, locationHeader).toExternalForm();
                            } else {
                                currentUrl = locationHeader;
                            }
                            connection.disconnect();
                            redirectCount++;
                            continue;
                        }
                    }
                    break;
                }

                int responseCode = connection.getResponseCode();
                // Only 200 and 206 are written to disk; any other code ends in the error path with
                // the code in the message.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    // The content length is -1 when the server sends none, and then no progress is
                    // reported, only completion.
                    long totalFileSize = connection.getContentLengthLong();
                    inputStream = connection.getInputStream();
                    outputStream = secureStorageManager.getEncryptedOutputStream(targetFile);

                    byte[] buffer = new byte[8192];
                    int bytesRead = -1;
                    long downloadedSize = 0;
                    int lastReportedProgress = 0;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        downloadedSize += bytesRead;

                        if (totalFileSize > 0) {
                            // The integer percent is reported only when it changes; for example,
                            // 4,096,000 of 8,192,000 bytes gives 50.
                            int percent = (int) ((downloadedSize * 100) / totalFileSize);
                            if (percent != lastReportedProgress) {
                                lastReportedProgress = percent;
                                notifyProgress(lessonId, percent);
                            }
                        }
                    }

                    // Closing the encrypting stream before the file length is read lets it finish
                    // writing. Setting both streams to null keeps the finally block from closing
                    // them again.
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;
                    inputStream.close();
                    inputStream = null;

                    // The stored size is the encrypted file's length on disk, and the byte count
                    // read from the network is used only if the file is absent.
                    long finalSize = targetFile.exists() ? targetFile.length() : downloadedSize;
                    dbHelper.updateStatus(lessonId, 1, finalSize);
                    notifyCompleted(lessonId);
                } else {
                    throw new Exception("সার্ভার এরর (কোড: " + responseCode + ")");
                }
            } catch (Exception e) {
                // Clean up partially downloaded corrupt files
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                // Status 2 with size 0 marks the failure. The toast and the listener receive the
                // exception's message, which may be null.
                dbHelper.updateStatus(lessonId, 2, 0L);
                notifyError(lessonId, e.getMessage());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception ignored) {}
                try {
                    if (outputStream != null) outputStream.close();
                } catch (Exception ignored) {}
                if (connection != null) connection.disconnect();
                // Released last, whatever the outcome, so a later startDownload for this lesson
                // can run again.
                activeDownloads.remove(lessonId);
            }
        });
    }

    /**
     * Each notify method posts to the main looper, so toasts and listener callbacks run on the UI
     * thread in the order they were posted.
     */
    private void notifyProgress(String lessonId, int progress) {
        mainHandler.post(() -> {
            DownloadListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onProgress(lessonId, progress);
            }
        });
    }

    private void notifyCompleted(String lessonId) {
        mainHandler.post(() -> {
            Toast.makeText(context, "\u2705 \u0995\u09cd\u09b2\u09be\u09b8\u099f\u09bf \u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u0985\u09ab\u09b2\u09be\u0987\u09a8\u09c7 \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b9\u09df\u09c7\u099b\u09c7!", Toast.LENGTH_SHORT).show();
            DownloadListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onCompleted(lessonId);
            }
        });
    }

    private void notifyError(String lessonId, String message) {
        mainHandler.post(() -> {
            Toast.makeText(context, "\u274c \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u09b9\u09df\u09c7\u099b\u09c7: " + message, Toast.LENGTH_LONG).show();
            DownloadListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onError(lessonId, message);
            }
        });
    }

    /**
     * With no record, nothing happens. Otherwise the file is removed if present and then the
     * record, so isLessonDownloaded turns false.
     */
    public void deleteDownload(String lessonId) {
        DownloadedLesson lesson = dbHelper.getLesson(lessonId);
        if (lesson != null) {
            File file = new File(lesson.getLocalFilePath());
            if (file.exists()) {
                file.delete();
            }
            dbHelper.deleteLesson(lessonId);
        }
    }
}
