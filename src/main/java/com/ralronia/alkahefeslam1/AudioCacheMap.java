/*
 * Tracks per-URL cache state in an access-ordered LinkedHashMap, so iteration starts at the least
 * recently used entry. Setters given an unknown URL create its entry through entry() and put().
 * put evicts from the front while the map holds more than maxSize, deleting the evicted entry's
 * file when it was kept. Status changes go to statusListener and deletions to deleteListener, both
 * called while this map's lock is held. write and read persist only kept entries. mergeFrom never
 * holds both maps' locks at once.
 */
package com.ralronia.alkahefeslam1;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Audio URLs and their cache entries, at most maxSize of them: the least recently used entry goes
 * first, and the file it kept is deleted. Saved as one line per kept entry, its URL and path
 * separated by a tab.
 */
public class AudioCacheMap {

    /**
     * With maxSize 0, put evicts each new entry at once, so this map stays empty; its setters
     * still notify statusListener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleteResult(String url, String path, boolean result);
    }

    /**
     * notifyStatus reads this once into a local, so clearing it from another thread between the
     * check and the call cannot cause a null call.
     */
    volatile AudioCacheControl.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int maxSize;
    /**
     * The true flag orders iteration by access, so get in isCached, getItem, getStatus,
     * setProgress and getFilePath moves an entry to the end, away from eviction; containsKey in
     * isTracked does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.keep;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An untracked URL gets a fresh detached item rather than null; changing it does not
        // change the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String url) {
        CacheItem item = items.get(url);
        // null marks an untracked URL, which is distinct from READY, the status every new entry
        // starts with.
        return item != null ? item.status : null;
    }

    public synchronized void setStatus(String url, CacheItem.CacheStatus status) {
        // Creating a missing entry can evict the eldest one and delete its file before the status
        // is even set.
        entry(url).status = status;
        notifyStatus(url, status);
    }

    public synchronized void setProgress(String url, int progress) {
        // Unlike setProgressStatus, this ignores an untracked URL instead of creating it.
        CacheItem item = items.get(url);
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized void setProgressStatus(String url, int progress, CacheItem.CacheStatus status) {
        CacheItem item = entry(url);
        item.progress = progress;
        item.status = status;
        notifyStatus(url, status);
    }

    public synchronized void setKeepFlag(String url, boolean keep) {
        entry(url).keep = keep;
    }

    public synchronized void setPath(String url, String path) {
        entry(url).path = path;
    }

    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    public synchronized String getDownloadPath(String url) {
        CacheItem item = items.get(url);
        return item != null && item.keep ? item.path : "";
    }

    /**
     * Not synchronized because it reads no map state; every map uses this same folder.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /** A new numbered file in the cache folder that keeps the URL's extension, e.g. 3.mp3. */
    public synchronized String createPath(String url) {
        // For ".../song.mp3" the extension is ".mp3", and for "a.tar.gz" it is ".gz". No dot, or a
        // URL with no path segment, gives no extension.
        String name = Uri.parse(url).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        List<String> used = new ArrayList<>();
        for (CacheItem item : items.values()) {
            used.add(item.path);
        }
        // The loop ends at the first number that no entry's path uses and no file on disk has. For
        // example, if 1.mp3 exists and an entry holds 2.mp3, the result is .../AudioCache/3.mp3.
        for (int n = 1; ; n++) {
            File file = new File(getDirectory(), n + extension);
            if (!used.contains(file.getAbsolutePath()) && !file.exists()) {
                return file.getAbsolutePath();
            }
        }
    }

    /** Takes in the other map's entries that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock, which is released before this map's lock is taken.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), copy(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                // Existing entries win. Each added entry goes through put, so a merge can evict
                // this map's eldest entries and delete their kept files.
                if (!items.containsKey(e.getKey())) {
                    put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /** Writes the kept entries to a file in the app's files folder. */
    public synchronized void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces whatever the file held before.
        try (Writer out = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                // Entries without keep are left out, whatever their status.
                if (e.getValue().keep) {
                    // read splits each line at its first tab, so a URL here cannot contain one,
                    // while the path can.
                    out.write(e.getKey() + "\t" + e.getValue().path + "\n");
                }
            }
        }
    }

    /** Adds back the entries of a file that write made, kept and DOWNLOADED. */
    public synchronized void read(Context context, String filename) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                int tab = line.indexOf('\t');
                // A line without a tab, or starting with one, is skipped. Progress of an existing
                // entry is left as it was.
                if (tab > 0) {
                    CacheItem item = entry(line.substring(0, tab));
                    item.path = line.substring(tab + 1);
                    item.keep = true;
                    item.status = CacheItem.CacheStatus.DOWNLOADED;
                }
            }
        }
    }

    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    private void put(String url, CacheItem item) {
        items.put(url, item);
        // The iterator starts at the least recently used entry. For example, with maxSize 2
        // holding A and B, putting C removes A.
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxSize && eldest.hasNext()) {
            Map.Entry<String, CacheItem> dropped = eldest.next();
            eldest.remove();
            File file = new File(dropped.getValue().path);
            // Only a kept entry whose file exists has that file deleted and is reported to the
            // listener; other evictions are silent.
            if (dropped.getValue().keep && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(dropped.getKey(), dropped.getValue().path, deleted);
                }
            }
        }
    }

    private void notifyStatus(String url, CacheItem.CacheStatus status) {
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    /**
     * Copies every field, so a merged entry is independent of the source map's item.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.path = item.path;
        copy.status = item.status;
        copy.progress = item.progress;
        copy.keep = item.keep;
        return copy;
    }
}
