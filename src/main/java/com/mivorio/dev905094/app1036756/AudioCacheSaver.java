/*
 * Saves a registered in-memory cache to its private file from a foreground IntentService.
 * showForegroundNotification builds the channel and the ongoing notification, and
 * AudioCacheUpdater uses it too. onStartCommand calls it on every start before passing the intent
 * to IntentService's queue, and onHandleIntent later does each write on the worker thread. The
 * stopped flag, set in onDestroy, makes an intent that is still queued end as CANCELLED instead of
 * writing.
 */
package com.mivorio.dev905094.app1036756;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache(FILENAME) returns to the private file FILENAME
 * (as AudioCacheService.getFileStreamPath resolves it) on a worker thread, then broadcasts SAVED,
 * or ERROR when nothing is registered under FILENAME or the write fails, or CANCELLED when the
 * service is stopped before writing. Each broadcast carries FILENAME. Started with
 * startForegroundService, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id, so both services can be in the foreground at once, each
     * with its own notification.
     */
    private static final int NOTIFICATION_ID = 1036701;

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts service in the foreground with a quiet notification on AudioCacheService's channel
     * "audio_cache", creating the channel on API 26+ with AudioCacheService's settings.
     */
    static void showForegroundNotification(Service service, int id) {
        // Channels exist only from API 26 on. Creating a channel that already exists reuses it, so
        // repeating this on every start keeps one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Secret visibility keeps the notification off the lock screen, and low importance
            // keeps it silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        // The builder's channel id must be "audio_cache", the channel created above; on API 26 and
        // later a notification needs an existing channel.
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // startForeground has to follow startForegroundService within a few seconds, or the system
        // stops the app. That is why it runs in onStartCommand rather than in the queued work.
        service.startForeground(id, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start came through startForegroundService, so each one calls startForeground.
        showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FILENAME");
        String result = "ERROR";
        // stopped is checked only before writing; a write that has already begun runs to the end.
        if (stopped) {
            result = "CANCELLED";
        } else if (filename != null && filename.length() > 0) {
            // A null from getCache means no map is registered under this name, which leaves result
            // as ERROR.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map != null) {
                try {
                    map.write(getFileStreamPath(filename));
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev905094.app1036756.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use FILENAME to tell which cache a broadcast belongs to; it is null when the
        // request carried none.
        broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // The worker thread may still be handling an intent when this runs, and it reads the flag
        // set here.
        stopped = true;
        super.onDestroy();
    }
}
