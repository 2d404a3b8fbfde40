/*
 * Loads a saved cache file into memory on the service's worker thread. It reuses the map already
 * registered under that name, or starts one sized by AudioCacheService.getMaxSize(). The map is
 * registered only after a successful read. A broadcast whose action ends in the outcome then names
 * the file and carries back the request's merge flag.
 */
package com.ralronia.alkahefeslam1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads FILENAME into the map registered under that name, registering a new one when there is
 * none, and reports LOADED, FILE_NOT_FOUND or ERROR by local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String MERGE_AND_DELETE = "com.ralronia.alkahefeslam1.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.FILENAME);
        String result = "LOADED";
        // Reading into an already registered map adds the file's entries to those it holds and
        // overwrites matching URLs, since read goes through entry().
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            cache = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        }
        try {
            cache.read(this, filename);
            AudioCacheService.registerCache(filename, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ralronia.alkahefeslam1.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.FILENAME, filename);
        // Copied from the request, false when it had none; this service does nothing else with the
        // flag.
        broadcast.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
