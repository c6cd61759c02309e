/*
 * Uploads locally stored watch-time records to the portal in one JSON POST and marks them synced
 * once the server reports success. syncNow queues the work on a shared background thread, where it
 * checks connectivity, loads unsynced rows, builds an items array, attaches the browser session
 * cookies for the portal and posts. Rows are marked only on a successful reply or when none has
 * any seconds, so rejected or failed uploads stay pending for a later call.
 */
package com.cyreto.course.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.CookieManager;

import com.cyreto.course.download.CyreToDownloadDBHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineWatchSyncManager {
    private static final String TAG = "OfflineWatchSync";
    private static final String SYNC_PATH = "/api/portal-api.php?action=sync_offline_watch";
    /**
     * One thread for the whole class, so queued sync tasks run one after another and never
     * overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static boolean isSyncing = false;

    public static void syncNow(Context context) {
        if (context == null) return;
        // The application context is captured so the queued task does not keep the caller's
        // context alive.
        Context appContext = context.getApplicationContext();
        executor.execute(() -> {
            if (isSyncing) return;
            isSyncing = true;
            HttpURLConnection conn = null;
            try {
                // Returning inside the try still runs the finally block, which resets the flag.
                if (!isNetworkConnected(appContext)) {
                    Log.d(TAG, "No internet connection, postponing offline watch sync.");
                    return;
                }

                CyreToDownloadDBHelper dbHelper = new CyreToDownloadDBHelper(appContext);
                List<OfflineWatchLog> logs = dbHelper.getUnsyncedWatchLogs();

                if (logs == null || logs.isEmpty()) {
                    Log.d(TAG, "No pending offline watch records to sync.");
                    return;
                }

                Log.d(TAG, "Found " + logs.size() + " offline watch records to sync.");

                JSONObject postData = new JSONObject();
                JSONArray items = new JSONArray();
                List<OfflineWatchLog> syncedLogs = new ArrayList<>();

                for (OfflineWatchLog log : logs) {
                    // Empty records go into syncedLogs but not into items, so they are marked
                    // together with the uploaded batch.
                    if (log.getSeconds() <= 0) {
                        // Auto-ack empty logs locally
                        syncedLogs.add(log);
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    item.put("lesson_id", log.getLessonId());
                    item.put("course_id", log.getCourseId());
                    item.put("course_title", log.getCourseTitle());
                    item.put("seconds", log.getSeconds());
                    item.put("watched_date", log.getWatchedDate());
                    items.put(item);
                    syncedLogs.add(log);
                }

                // Example: three records that all have 0 seconds leave items empty, so all three
                // are marked synced and no request is sent.
                if (items.length() == 0) {
                    dbHelper.markWatchLogsSynced(syncedLogs);
                    return;
                }

                postData.put("items", items);

                // The base URL is read on every run, so a changed property applies from the next
                // sync.
                URL url = new URL(portalUrl() + SYNC_PATH);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("User-Agent", "Example-Android-Native/1.0");

                // Cookies come from the WebView cookie store so the request carries the portal
                // login session; any exception here is swallowed and the request goes without
                // cookies.
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookies = cookieManager.getCookie(portalUrl());
                    if (cookies != null && !cookies.isEmpty()) {
                        conn.setRequestProperty("Cookie", cookies);
                    }
                } catch (Exception ignored) {}

                byte[] postBytes = postData.toString().getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the character count, because multibyte
                // characters would otherwise make the declared length wrong.
                conn.setFixedLengthStreamingMode(postBytes.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postBytes);
                    os.flush();
                }

                int statusCode = conn.getResponseCode();
                // Only a 200 reply is parsed; any other status is logged and the rows stay
                // unsynced.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            response.append(line);
                        }
                    }

                    // A body that is not JSON throws here and is handled by the outer catch,
                    // leaving rows unsynced.
                    JSONObject jsonRes = new JSONObject(response.toString());
                    // A missing success field counts as failure.
                    if (jsonRes.optBoolean("success", false)) {
                        dbHelper.markWatchLogsSynced(syncedLogs);
                        Log.i(TAG, "Offline watch time successfully synced: " + jsonRes.optInt("synced_count") + " records, " + jsonRes.optInt("total_seconds") + "s");
                    } else {
                        boolean requireLogin = jsonRes.optBoolean("require_login", false);
                        if (requireLogin) {
                            Log.w(TAG, "User not logged in on learning.example. Sync skipped until login.");
                        } else {
                            Log.w(TAG, "Sync failed: " + jsonRes.optString("message"));
                        }
                    }
                } else {
                    Log.w(TAG, "Server returned HTTP " + statusCode);
                }
            } catch (Exception e) {
                // Network, JSON and database errors all end here, so nothing is marked and the
                // next call retries.
                Log.e(TAG, "Error syncing offline watch logs: " + e.getMessage(), e);
            } finally {
                if (conn != null) conn.disconnect();
                // Runs on every path, including the early returns, so the connection is closed and
                // the flag cleared.
                isSyncing = false;
            }
        });
    }

    /**
     * The portal's base URL: the system property cyreto.portal.url, read on each use.
     */
    public static String portalUrl() {
        // Falls back to the built-in portal address when the property is unset.
        return System.getProperty("cyreto.portal.url", "https://learning.example");
    }

    public static boolean isNetworkConnected(Context context) {
        // Returns false when the connectivity service is missing, there is no active network, or
        // any exception occurs.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                return info != null && info.isConnected();
            }
        } catch (Exception ignored) {}
        return false;
    }
}
