/*
 * Runs as a foreground service whose only work is to show an ongoing, low-priority download
 * notification; it performs no transfer itself. The channel is created in onCreate. Each start
 * command rebuilds the notification with the intent's title extra, or a fixed default, and reposts
 * it under the same id, replacing the earlier one.
 */
package com.cyreto.course.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class VideoDownloadService extends Service {
    private static final String CHANNEL_ID = "cyreto_download_channel";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = "ভিডিও ডাউনলোড হচ্ছে...";
        if (intent != null && intent.getStringExtra("title") != null) {
            title = intent.getStringExtra("title");
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Lernix Course: অফলাইন ডাউনলোড")
                .setContentText(title)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        startForeground(NOTIFICATION_ID, notification);
        // The system does not recreate the service if it is killed, and binding is refused because
        // onBind returns null.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 on; older versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "অফলাইন ভিডিও ডাউনলোড",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Lernix কোর্সের অফলাইন এনক্রিপ্টেড ডাউনলোড প্রগ্রেস");
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
}
