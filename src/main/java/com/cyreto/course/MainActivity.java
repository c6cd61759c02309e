/*
 * Shows the portal page in a WebView when the device is online, or a no-internet screen when it is
 * not, and lets the page ask for lessons to be saved offline through a JavaScript bridge. The
 * bridge moves each request onto the UI thread. For a lesson not yet downloaded, it records the id
 * in the downloading set and starts a foreground service, and it hands every request to the shared
 * download manager. The manager's listener removes each finished or failed lesson from that set
 * and stops the service once the set is empty. The service therefore runs while any download
 * started here is unfinished.
 */
package com.cyreto.course;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyreto.course.databinding.ActivityMainBinding;
import com.cyreto.course.download.VideoDownloadManager;
import com.cyreto.course.download.VideoDownloadService;
import com.cyreto.course.sync.OfflineWatchSyncManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The start: the portal page in a WebView, or the no-internet screen when there is no network.
 * The page saves lessons offline through the "Android" JavaScript interface.
 */
public class MainActivity extends AppCompatActivity {

    private ActivityMainBinding binding;
    /** Lessons this screen started downloading that have not yet completed or failed. */
    private final Set<String> downloading = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        WebView webView = binding.webView;
        // The page reaches the bridge from script, so without JavaScript no download request could
        // arrive.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Clears the pull-to-refresh spinner when any load finishes, including the reload
                // a pull starts.
                binding.swipeRefresh.setRefreshing(false);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                binding.webProgressBar.setProgress(newProgress);
                // The bar tracks the load and hides only at 100: a value of 40 shows it at 40
                // percent, and 100 makes it GONE.
                binding.webProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        // The name "Android" is what the page's script calls. The bridge is an inner class so it
        // can reach the downloading set and runOnUiThread.
        webView.addJavascriptInterface(new DownloadBridge(), "Android");

        binding.swipeRefresh.setOnRefreshListener(webView::reload);
        // Retry re-runs the connectivity check. While still offline it only keeps the offline
        // screen shown and loads nothing.
        binding.btnRetryInternet.setOnClickListener(v -> loadPortal());
        binding.btnGoDownloads.setOnClickListener(v -> openDownloads());
        binding.fabOfflineDownloads.setOnClickListener(v -> openDownloads());

        // The download notification lasts as long as any download that this screen started.
        VideoDownloadManager.getInstance(this).setListener(new VideoDownloadManager.DownloadListener() {
            @Override
            public void onProgress(String lessonId, int progress) {
            }

            @Override
            public void onCompleted(String lessonId) {
                // Completion and failure both end the lesson, so a failed download releases the
                // service just as a finished one does.
                downloadEnded(lessonId);
            }

            @Override
            public void onError(String lessonId, String message) {
                downloadEnded(lessonId);
            }
        });

        loadPortal();
    }

    private void loadPortal() {
        // The offline screen and the refresh container are always shown one at a time, and the URL
        // is loaded only when online, so nothing is requested without a network.
        boolean online = OfflineWatchSyncManager.isNetworkConnected(this);
        binding.offlineScreen.setVisibility(online ? View.GONE : View.VISIBLE);
        binding.swipeRefresh.setVisibility(online ? View.VISIBLE : View.GONE);
        if (online) {
            binding.webView.loadUrl(OfflineWatchSyncManager.portalUrl());
        }
    }

    private void downloadEnded(String lessonId) {
        // remove returns false for a lesson this screen did not put in the set, so such an ending
        // can never stop a service kept for others. Example: slow and fast are started; fast ends
        // and the set becomes {slow}, which is not empty, so the service stays; slow ends, the set
        // empties, and the service stops.
        if (downloading.remove(lessonId) && downloading.isEmpty()) {
            stopService(new Intent(this, VideoDownloadService.class));
        }
    }

    private void openDownloads() {
        // Shared by the floating button and the offline screen's downloads button.
        startActivity(new Intent(this, OfflineDownloadsActivity.class));
    }

    /**
     * Called by the page as Android.downloadLesson(...), on the WebView's bridge thread.
     */
    private class DownloadBridge {
        /**
         * Only methods with this annotation are visible to the page's script.
         */
        @JavascriptInterface
        public void downloadLesson(String lessonId, String title, String courseTitle, String chapterTitle,
                                   String streamUrl, String thumbUrl) {
            // The call arrives on the WebView's bridge thread. Posting to the UI thread keeps the
            // Toast, the set and the service start on the main thread.
            runOnUiThread(() -> {
                VideoDownloadManager manager = VideoDownloadManager.getInstance(MainActivity.this);
                // A lesson already downloaded completes at once, so it gets no foreground service.
                if (!manager.isLessonDownloaded(lessonId)) {
                    Toast.makeText(MainActivity.this, R.string.download_starting, Toast.LENGTH_SHORT).show();
                    // A repeated request for a lesson still downloading adds nothing, because the
                    // set already holds the id, so one end still empties it.
                    downloading.add(lessonId);
                    // The title extra goes to the service with the start intent.
                    ContextCompat.startForegroundService(MainActivity.this,
                            new Intent(MainActivity.this, VideoDownloadService.class).putExtra("title", title));
                }
                // This runs for every request, already downloaded or not; the manager is left to
                // decide what to fetch.
                manager.startDownload(lessonId, title, courseTitle, chapterTitle, streamUrl, thumbUrl);
            });
        }
    }
}
