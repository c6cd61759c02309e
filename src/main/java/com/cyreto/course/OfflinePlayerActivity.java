/*
 * Plays one downloaded lesson file in ExoPlayer, reading it through an
 * EncryptedFileDataSourceFactory built on SecureStorageManager, and counts the seconds actually
 * played. onCreate reads the extras from the downloads screen, wires the back and speed buttons,
 * and closes if the file is missing; otherwise it builds the player and starts a one-second
 * ticker. The ticker adds to unsavedWatchSeconds while the player is playing and writes to the
 * database every 30 seconds. onPause and onDestroy write any remainder and call
 * OfflineWatchSyncManager.syncNow, and each write resets the counter so no second is recorded
 * twice.
 */
package com.cyreto.course;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;

import com.google.android.material.button.MaterialButton;
import com.cyreto.course.download.CyreToDownloadDBHelper;
import com.cyreto.course.security.EncryptedFileDataSourceFactory;
import com.cyreto.course.security.SecureStorageManager;
import com.cyreto.course.sync.OfflineWatchSyncManager;

import java.io.File;

public class OfflinePlayerActivity extends AppCompatActivity {

    private PlayerView playerView;
    private ExoPlayer player;
    private LinearLayout playerTopBar;
    private TextView tvPlayerTitle;
    private MaterialButton btnPlaybackSpeed;
    private ImageButton btnPlayerBack;

    private String lessonId;
    private String courseTitle;
    /**
     * The value 1 is kept when the launching intent has no "course_id" extra.
     */
    private int courseId = 1;

    // Ticker variables for tracking offline watch time
    private Handler watchHandler;
    private Runnable watchRunnable;
    /**
     * Holds seconds counted but not yet written; only flushWatchTimeToDb resets it to 0.
     */
    private int unsavedWatchSeconds = 0;
    private CyreToDownloadDBHelper dbHelper;

    // Supported Playback Speeds
    private final float[] speedOptions = new float[]{1.0f, 1.25f, 1.5f, 1.75f, 2.0f};
    /**
     * speedIndex points into speedOptions, and currentSpeed mirrors the entry it selects; both
     * start at 1.0x, the player's default rate.
     */
    private int speedIndex = 0;
    private float currentSpeed = 1.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_player);

        playerView = findViewById(R.id.playerView);
        playerTopBar = findViewById(R.id.playerTopBar);
        tvPlayerTitle = findViewById(R.id.tvPlayerTitle);
        btnPlaybackSpeed = findViewById(R.id.btnPlaybackSpeed);
        btnPlayerBack = findViewById(R.id.btnPlayerBack);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String localFilePath = intent.getStringExtra("file_path");
        lessonId = intent.getStringExtra("lesson_id");
        courseId = intent.getIntExtra("course_id", 1);
        courseTitle = intent.getStringExtra("course_title");

        dbHelper = new CyreToDownloadDBHelper(this);

        if (title != null) {
            tvPlayerTitle.setText(title);
        }

        // Click back button
        btnPlayerBack.setOnClickListener(v -> finish());

        // Toggle Playback Speed
        btnPlaybackSpeed.setOnClickListener(v -> {
            // The modulo wraps around: pressing at index 4 (2.0x) goes back to index 0 (1.0x). The
            // label joins the float and "x", for example "1.25x".
            speedIndex = (speedIndex + 1) % speedOptions.length;
            currentSpeed = speedOptions[speedIndex];
            btnPlaybackSpeed.setText(currentSpeed + "x");
            // If setup failed, player is null; the button then only updates its label.
            if (player != null) {
                player.setPlaybackParameters(new PlaybackParameters(currentSpeed));
            }
        });

        // The check comes before any player setup, and the early return also keeps the watch
        // ticker from starting.
        if (localFilePath == null || !new File(localFilePath).exists()) {
            Toast.makeText(this, "\u09ad\u09bf\u09a1\u09bf\u0993 \u09ab\u09be\u0987\u09b2\u099f\u09bf \u0996\u09c1\u0981\u099c\u09c7 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        initializePlayer(localFilePath);
        startWatchTimeTracker();
    }

    private void initializePlayer(String localFilePath) {
        try {
            // Encrypted file data source factory for decryption on the fly
            SecureStorageManager storageManager = new SecureStorageManager(this);
            EncryptedFileDataSourceFactory dataSourceFactory = new EncryptedFileDataSourceFactory(storageManager);

            Uri fileUri = Uri.fromFile(new File(localFilePath));
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(fileUri)
                    .setMimeType(MimeTypes.VIDEO_MP4)
                    .build();

            // Extractors factory
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                    .setConstantBitrateSeekingEnabled(true);

            // Progressive Media source with decryption data source factory
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                    .createMediaSource(mediaItem);

            player = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(player);

            player.setMediaSource(mediaSource);
            // Preparing with playWhenReady true starts playback as soon as enough data has loaded.
            player.prepare();
            player.setPlayWhenReady(true);

            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    // Errors are shown and logged, but the activity stays open.
                    Toast.makeText(OfflinePlayerActivity.this, "\u09aa\u09cd\u09b2\u09c7\u09af\u09bc\u09be\u09b0 \u098f\u09b0\u09b0: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    Log.e("OfflinePlayer", "Player error: " + error.getMessage(), error);
                }
            });

            // Immersive controls toggler logic
            playerView.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
                @Override
                public void onVisibilityChanged(int visibility) {
                    // Sync custom top bar with default exoplayer control buttons UI
                    playerTopBar.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
                }
            });

        } catch (Exception e) {
            // Any setup exception closes the screen; onCreate still starts the ticker, whose
            // player null check then keeps it from counting.
            Toast.makeText(this, "\u09ad\u09bf\u09a1\u09bf\u0993 \u09aa\u09cd\u09b2\u09c7 \u0995\u09b0\u09a4\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09b9\u09df\u09c7\u099b\u09c7: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void startWatchTimeTracker() {
        // The main looper runs ticks on the UI thread, the same thread that built the player and
        // calls it.
        watchHandler = new Handler(Looper.getMainLooper());
        watchRunnable = new Runnable() {
            @Override
            public void run() {
                // ExoPlayer reports isPlaying false while paused or buffering, so only seconds of
                // real playback are counted.
                if (player != null && player.isPlaying()) {
                    unsavedWatchSeconds++;
                    // Flush to the database after 30 seconds of playback
                    if (unsavedWatchSeconds >= 30) {
                        flushWatchTimeToDb();
                        // Sync with backend immediately
                        OfflineWatchSyncManager.syncNow(OfflinePlayerActivity.this);
                    }
                }
                if (watchHandler != null) {
                    // The runnable reschedules itself each second until onDestroy clears
                    // watchHandler.
                    watchHandler.postDelayed(this, 1000);
                }
            }
        };
        watchHandler.postDelayed(watchRunnable, 1000);
    }

    private synchronized void flushWatchTimeToDb() {
        // The zero guard means a pause with no playback since the last write adds no record.
        if (unsavedWatchSeconds > 0 && dbHelper != null) {
            dbHelper.recordOfflineWatchTime(lessonId, courseId, courseTitle, unsavedWatchSeconds);
            unsavedWatchSeconds = 0;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
        // Writing on pause keeps the counted time even if the activity is never destroyed
        // normally.
        flushWatchTimeToDb();
        OfflineWatchSyncManager.syncNow(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (watchHandler != null && watchRunnable != null) {
            // The ticker is stopped before the final write so no tick can add seconds after it.
            watchHandler.removeCallbacks(watchRunnable);
            watchHandler = null;
        }
        flushWatchTimeToDb();
        OfflineWatchSyncManager.syncNow(this);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
