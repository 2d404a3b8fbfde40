package com.ralronia.alkahefeslam1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY kept at PATH in the cache of AUDIO_CACHE_FILENAME (the registered map,
 * else the one read from its file, else a new one) and writes that file; SAVED or ERROR is
 * broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.ralronia.alkahefeslam1.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here without a broadcast.
        if (!"com.ralronia.alkahefeslam1.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            // A registered map is used as it is, without re-reading the file, so its in-memory
            // entries are what gets written.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
                // Any other IOException here jumps to ERROR, and the new map is never registered.
                try {
                    cache.read(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: the new map starts it.
                }
                // Registered before the edits, so later getCache calls see this same map.
                AudioCacheService.registerCache(filename, cache);
            }
            // Path and keep are set before the status, so a status listener hearing DOWNLOADED
            // finds both already in place. Each call adds the entry if missing, which may evict
            // others.
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setKeepFlag(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Rewrites the whole file, including every other kept entry.
            cache.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ralronia.alkahefeslam1.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras come back, so receivers can match KEY, PATH and the filename.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
