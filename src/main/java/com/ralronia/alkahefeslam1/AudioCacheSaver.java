/*
 * Saves the in-memory map registered under FILENAME to its file on the IntentService worker
 * thread, running in the foreground meanwhile. A name with no registered map is reported as ERROR,
 * just as a failed write is. Either way a broadcast names the file.
 */
package com.ralronia.alkahefeslam1;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file, and reports SAVED or ERROR by local
 * broadcast.
 */
public class AudioCacheSaver extends IntentService {

    static final String FILENAME = "com.ralronia.alkahefeslam1.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service started with startForegroundService while it works. */
    static Notification foregroundNotification(Context context) {
        // Also used by AudioCacheUpdater, so both services post this notification under the same
        // id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request before it is queued. A service started
        // with startForegroundService must call startForeground promptly, which a queued
        // onHandleIntent could not guarantee.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR unless a registered map is found and written without an IOException.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.ralronia.alkahefeslam1.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
