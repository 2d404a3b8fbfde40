package com.ralronia.alkahefeslam1;

/**
 * What the audio cache offers its callers; its status changes reach them through StatusListener.
 */
public interface AudioCacheControl {

    /**
     * Called on the thread that set the status, while that map's lock is still held.
     */
    interface StatusListener {
        void onStatusChanged(String fileUrl, CacheItem.CacheStatus status);
    }
}
