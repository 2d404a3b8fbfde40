package com.ralronia.alkahefeslam1;

/**
 * One entry of the audio cache: where its file is, how far its download got, and whether the
 * file is kept.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean keep;

    /**
     * A new default on every call: path "", READY, progress 0, not kept. Changing it affects no
     * map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
