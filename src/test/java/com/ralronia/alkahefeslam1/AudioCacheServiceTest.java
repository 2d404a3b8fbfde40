/*
 * Robolectric tests of AudioCacheService, driven by intents and direct calls against a local
 * HttpServer on a loopback port. ServiceHost starts the service, and its await returns the next
 * broadcast of a listed action. serve answers .html paths as text/html, drips bytes for /slow
 * paths, holds /gated paths until the gate opens, and otherwise sends the AUDIO bytes. Each test
 * names its own cache file, so saved files do not leak between tests.
 */
package com.ralronia.alkahefeslam1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes of the action, broadcast and extra names. The helpers append the suffix, such as
     * DOWNLOAD or TO_PATH.
     */
    private static final String ACTION = "com.ralronia.alkahefeslam1.AudioCache.action.";
    private static final String BROADCAST = "com.ralronia.alkahefeslam1.AudioCache.broadcast.";
    private static final String EXTRA = "com.ralronia.alkahefeslam1.extra.";
    /**
     * The body of every non-slow answer, compared byte for byte with the downloaded file.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes to keep".getBytes(StandardCharsets.UTF_8);

    /**
     * Holds /gated answers until counted down. tearDown opens it so no server thread sits out its
     * ten seconds.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;
    /**
     * nanoTime makes the cache file name differ from test to test.
     */
    private final String name = "cache-" + System.nanoTime();

    @Before
    public void setUp() throws IOException {
        // Makes Environment report external storage as mounted during the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 picks a free port, which url reads back from the server address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        // A cached pool lets a slow or gated answer run while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = new ServiceHost(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED",
                BROADCAST + "SAVED", BROADCAST + "LOADED");
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Opens the gate before stopping the host and server, so a pending gated answer finishes
        // rather than blocking.
        gate.countDown();
        host.close();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean html = path.endsWith(".html");
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.startsWith("/slow")) {
                // Drips bytes for at most five seconds, as a long download does.
                exchange.sendResponseHeaders(200, 0);
                // 500 blocks of 1024 bytes, 512000 bytes in all. The length 0 above makes the
                // answer chunked, with no declared size.
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(10);
                }
                return;
            }
            if (path.startsWith("/gated")) {
                // Waits at most ten seconds, then sends the body anyway.
                gate.await(10, TimeUnit.SECONDS);
            }
            exchange.sendResponseHeaders(200, AUDIO.length);
            out.write(AUDIO);
        } catch (InterruptedException | IOException e) {
            // The client went away.
        }
    }

    private String url(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    /**
     * An explicit intent for AudioCacheService. The extra is added only when a value is given, so
     * LOAD_CACHE and SAVE_CACHE can be sent without one.
     */
    private Intent intent(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action, null, host.app, AudioCacheService.class);
        return value == null ? intent : intent.putExtra(EXTRA + extra, value);
    }

    /**
     * Starts a download and blocks until DOWNLOADED, returning the file path it carries.
     */
    private String download(String url) {
        host.start(intent("DOWNLOAD", "FROM_URI", url));
        return host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    /** Makes the named cache current; its file is not there yet, which the service reports. */
    private void switchToNewCache(String file) {
        service.switchCache(file);
        host.await(BROADCAST + "ERROR");
    }

    /**
     * Writes a cache file with one kept url-to-path entry straight through AudioCacheMap, so the
     * service can load it by name.
     */
    private static void writeCacheFile(String file, String url, String path) throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath(url, path);
        map.setKeepFlag(url, true);
        map.write(org.robolectric.RuntimeEnvironment.getApplication(), file);
    }

    @Test
    public void downloadLandsInTheCache() throws IOException {
        String url = url("song.mp3");
        host.start(intent("DOWNLOAD", "FROM_URI", url));

        // DOWNLOADING comes first and carries the source url.
        assertEquals(url, host.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        String path = host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The file keeps the extension from the url.
        assertTrue(path.endsWith(".mp3"));
        assertTrue(service.isCached(url));
        assertEquals(path, service.getDownloadPath(url));
    }

    @Test
    public void downloadsThatStartNothingLeaveTheForeground() {
        String url = url("again.mp3");
        String path = download(url);

        host.start(intent("DOWNLOAD", "FROM_URI", url));

        assertEquals(path, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Both the repeat request and startDownload(null), which returns false, must leave the
        // service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.startDownload(null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError() {
        String url = url("page.html");
        host.start(intent("DOWNLOAD", "FROM_URI", url));

        host.await(BROADCAST + "ERROR");
        // The text/html answer puts the item in ERROR, and it is not counted as cached.
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
        assertFalse(service.isCached(url));
    }

    @Test
    public void cancelDownloadEndsInCancelledAndDropsThePartialFile() {
        String url = url("slow.mp3");
        host.start(intent("DOWNLOAD", "FROM_URI", url));
        // The target path is already in the DOWNLOADING broadcast, so the partial file can be
        // checked after the cancel.
        String path = host.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH");

        service.cancelDownload(url);

        // The cancel takes effect later, so the test waits for the CANCELLED status before
        // checking the file.
        host.runUntil(() -> service.getItem(url).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = url("delete.mp3");
        String path = download(url);

        host.start(intent("DELETE", "FROM_URI", url));

        assertEquals(url, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheLoadsBackInANewInstance() {
        // Switching to a named cache first gives SAVE_CACHE a file name to write to.
        switchToNewCache(name);
        String url = url("kept.mp3");
        String path = download(url);

        host.start(intent("SAVE_CACHE", null, null));
        assertEquals(name, host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath(name).exists());

        // After the old instance is destroyed, a new one must load the saved file and find the
        // same url with the same path.
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerCache(name, null);
        AudioCacheService restarted = host.service(AudioCacheService.class);
        restarted.switchCache(name);

        assertEquals(name, host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(restarted.isCached(url));
        assertEquals(path, restarted.getFilePath(url));
    }

    @Test
    public void loadCacheWithoutFilenameReloadsTheCurrentFile() throws IOException {
        // The file holds only the a.mp3 entry, so finding it proves it was loaded from the file.
        writeCacheFile(name, "http://example.invalid/a.mp3", "/sdcard/a.mp3");
        service.switchCache(name);
        host.await(BROADCAST + "LOADED");

        // No FILENAME extra, so the file made current by switchCache is read again.
        host.start(intent("LOAD_CACHE", null, null));

        assertEquals(name, host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://example.invalid/a.mp3"));
    }

    @Test
    public void loadingAMissingFileGivesError() {
        // Nothing was ever written under name, so the load reports ERROR and tracks nothing.
        host.start(intent("LOAD_CACHE", "FILENAME", name));

        host.await(BROADCAST + "ERROR");
        assertFalse(service.isTracked(url("anything.mp3")));
    }

    @Test
    public void switchCacheSavesTheFirstFile() {
        switchToNewCache(name);

        // Switching away first saves the current cache under its own name.
        service.switchCache(name + "-next");

        assertEquals(name, host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath(name).exists());
    }

    @Test
    public void switchFromTheUnnamedCacheKeepsItsDownloadsBesideTheFiles() throws IOException {
        // The file knows only b.mp3, while the download goes into the unnamed cache. After the
        // switch, both must be found.
        writeCacheFile(name, "http://example.invalid/b.mp3", "/sdcard/b.mp3");
        String url = url("unnamed.mp3");
        String path = download(url);

        service.switchCache(name);

        host.await(BROADCAST + "LOADED");
        assertEquals(path, service.getFilePath(url));
        assertTrue(service.isCached("http://example.invalid/b.mp3"));
    }

    @Test
    public void loadAndMergeTakesInTheOldDownloadsAndRemovesTheFile() throws IOException {
        String old = name + "-old";
        writeCacheFile(old, "http://example.invalid/old.mp3", "/sdcard/old.mp3");
        switchToNewCache(name);

        // LOADED carries the old file's name. The old file is removed afterwards and not at once,
        // hence runUntil.
        service.loadAndMerge(old);

        assertEquals(old, host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://example.invalid/old.mp3"));
        host.runUntil(() -> !host.app.getFileStreamPath(old).exists());
    }

    @Test
    public void downloadFinishingAfterSwitchIsRecordedInItsOwnCacheFile() throws IOException {
        // The gated download stays open across a switch. When it ends, it must be written into the
        // first cache's file, not into the cache now current.
        switchToNewCache(name);
        String url = url("gated.mp3");
        host.start(intent("DOWNLOAD", "FROM_URI", url));
        String path = host.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH");
        service.switchCache(name + "-next");
        // Waits until the first cache has been saved, before the download is let through.
        host.await(BROADCAST + "SAVED");

        gate.countDown();

        assertEquals(path, host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The cache now current does not track the url. Reading the first file back shows the
        // entry there.
        assertFalse(service.isTracked(url));
        AudioCacheMap first = new AudioCacheMap(8, null);
        first.read(host.app, name);
        assertTrue(first.isCached(url));
        assertEquals(path, first.getFilePath(url));
    }
}
