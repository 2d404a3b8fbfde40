/*
 * Robolectric unit tests of AudioCacheMap: eviction by least recent use with room for two entries,
 * naming of new files in the map's directory, and merging entries from another map.
 */
package com.ralronia.alkahefeslam1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void leastRecentlyUsedGoesFirstAndItsFileIsDeletedAndReported() throws IOException {
        List<String> reports = new ArrayList<>();
        // Room for two entries. Each eviction is recorded as "url path result".
        AudioCacheMap map = new AudioCacheMap(2, (url, path, result) -> reports.add(url + " " + path + " " + result));
        File kept = File.createTempFile("kept", ".mp3");
        map.setPath("a", kept.getPath());
        map.setKeepFlag("a", true);
        map.setStatus("b", CacheItem.CacheStatus.READY);
        map.setStatus("c", CacheItem.CacheStatus.READY);
        // Adding b and c makes three entries, so a, the least recently used, is dropped despite
        // its keep flag. Its file is deleted and reported once, with result true.
        assertFalse(map.isTracked("a"));
        assertEquals(List.of("a " + kept.getPath() + " true"), reports);
        assertFalse(kept.exists());

        // Reading b makes it recently used, so adding d drops c instead. No second report is
        // expected.
        map.getItem("b");
        map.setStatus("d", CacheItem.CacheStatus.READY);

        assertTrue(map.isTracked("b"));
        assertFalse(map.isTracked("c"));
        assertNull(map.getStatus("c"));
        assertEquals(1, reports.size());
    }

    @Test
    public void createPathKeepsTheExtensionAndSkipsUsedNames() throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        map.setPath("http://host/one.mp3", new File(dir, "1.mp3").getAbsolutePath());
        new File(dir, "2.mp3").createNewFile();

        // 1.mp3 is taken by a tracked path and 2.mp3 exists on disk, so the next mp3 name is
        // 3.mp3. The query string is not part of the extension. For .ogg, 1.ogg is still free.
        assertEquals(new File(dir, "3.mp3").getAbsolutePath(), map.createPath("http://host/x/song.mp3?a=b"));
        assertEquals(new File(dir, "1.ogg").getAbsolutePath(), map.createPath("http://host/track.ogg"));
    }

    @Test
    public void mergeFromTakesOnlyTheMissingEntries() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath("shared", "/mine.mp3");
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("shared", "/theirs.mp3");
        other.setPath("new", "/new.mp3");
        other.setKeepFlag("new", true);

        // The existing entry for shared keeps its own path, and only the entry new is taken over.
        map.mergeFrom(other);

        assertEquals("/mine.mp3", map.getFilePath("shared"));
        assertEquals("/new.mp3", map.getDownloadPath("new"));
    }
}
