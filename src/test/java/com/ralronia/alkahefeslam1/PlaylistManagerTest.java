/*
 * Runs every test against each of three PlaylistManager classes, which offer the same operations
 * under different names. Manager gathers those names as method references and the action prefix,
 * so one body of tests drives all three. Requests go in as explicit start intents through
 * ServiceHost. Results are checked in four places: the broadcasts ServiceHost records, whose
 * actions are the prefix plus "broadcast.", the static current playlist, AudioService's static
 * playlist fields, and the status each manager stores and reads back. Each test gets its own file
 * name and clears AudioService's statics first. tearDown ends the services and unregisters the
 * recorder.
 */
package com.ralronia.alkahefeslam1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Each job of each of the three PlaylistManagers, started with its intents as the host runs it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys use this fixed prefix for all three managers, unlike the actions and broadcasts,
     * which use manager.prefix.
     */
    private static final String EXTRA = "com.ralronia.alkahefeslam1.PlaylistManager.extra.";
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    /** What differs between the managers: their names for the same things. */
    static final class Manager {
        final Class<?> type;
        final String prefix;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final BiFunction<Context, String, Intent> loadIntent;
        final Function<ContextWrapper, PlaylistStatus> readStatus;
        /**
         * The order matters because assertStatus indexes these by position: 0 expanding, 1 loading
         * or expanding, 2 saving or expanding.
         */
        final List<Predicate<ContextWrapper>> expandingLoadingSaving;

        Manager(Class<?> type, String prefix, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                BiFunction<Context, String, Intent> loadIntent, Function<ContextWrapper, PlaylistStatus> readStatus,
                List<Predicate<ContextWrapper>> expandingLoadingSaving) {
            this.type = type;
            this.prefix = prefix;
            this.setCurrent = setCurrent;
            this.current = current;
            this.loadIntent = loadIntent;
            this.readStatus = readStatus;
            this.expandingLoadingSaving = expandingLoadingSaving;
        }

        /**
         * The "{0}" in the parameter name uses this, so test names show the manager class.
         */
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The third manager's isBusyLoading and isBusySaving fill the same slots as the others'
        // loading and saving helpers.
        return Arrays.asList(
                new Object[] {new Manager(Audioplayer_1607970367_535e85f85a_PlaylistManager.class,
                        Audioplayer_1607970367_535e85f85a_PlaylistManager.getActionPrefix(),
                        Audioplayer_1607970367_535e85f85a_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1607970367_535e85f85a_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1607970367_535e85f85a_PlaylistManager::createLoadIntent,
                        Audioplayer_1607970367_535e85f85a_PlaylistManager::readStatus,
                        Arrays.asList(Audioplayer_1607970367_535e85f85a_PlaylistManager::isExpanding,
                                Audioplayer_1607970367_535e85f85a_PlaylistManager::isLoadingOrExpanding,
                                Audioplayer_1607970367_535e85f85a_PlaylistManager::isSavingOrExpanding))},
                new Object[] {new Manager(Audioplayer_1607970368_09c023a7bc_PlaylistManager.class,
                        Audioplayer_1607970368_09c023a7bc_PlaylistManager.getPrefix(),
                        Audioplayer_1607970368_09c023a7bc_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1607970368_09c023a7bc_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1607970368_09c023a7bc_PlaylistManager::createLoadIntent,
                        Audioplayer_1607970368_09c023a7bc_PlaylistManager::readStatus,
                        Arrays.asList(Audioplayer_1607970368_09c023a7bc_PlaylistManager::isExpanding,
                                Audioplayer_1607970368_09c023a7bc_PlaylistManager::isLoadingOrExpanding,
                                Audioplayer_1607970368_09c023a7bc_PlaylistManager::isSavingOrExpanding))},
                new Object[] {new Manager(Audioplayer_1607970368_1050221af6_PlaylistManager.class,
                        Audioplayer_1607970368_1050221af6_PlaylistManager.getActionPrefix(),
                        Audioplayer_1607970368_1050221af6_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1607970368_1050221af6_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1607970368_1050221af6_PlaylistManager::createLoadIntent,
                        Audioplayer_1607970368_1050221af6_PlaylistManager::readStatus,
                        Arrays.asList(Audioplayer_1607970368_1050221af6_PlaylistManager::isExpanding,
                                Audioplayer_1607970368_1050221af6_PlaylistManager::isBusyLoading,
                                Audioplayer_1607970368_1050221af6_PlaylistManager::isBusySaving))});
    }

    private final Manager manager;
    /**
     * The nanoTime suffix makes each test instance use its own file, so the first LOAD in
     * loadBranches finds none.
     */
    private final String name = "playlist-" + System.nanoTime();
    private ServiceHost host;
    private Application app;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        // ServiceHost records only these five actions.
        String broadcast = manager.prefix + "broadcast.";
        host = new ServiceHost(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
        app = host.app;
        // These fields are static and outlive a test, so they are cleared to let the assertSame
        // and assertNull checks see only this test's writes.
        AudioService.latestPlaylist = null;
        AudioService.originalPlaylist = null;
    }

    @After
    public void tearDown() {
        // Destroying the services and unregistering the recorder keeps one test's broadcasts out
        // of the next test's host.
        host.close();
    }

    private Intent action(String action) {
        // The component is manager.type, which ServiceHost.start resolves to pick the service
        // instance that receives the intent.
        return new Intent(manager.prefix + "action." + action, null, app, manager.type);
    }

    private Intent await(String broadcast) {
        // Each broadcast is returned only once, so two awaits on the same action need two
        // broadcasts.
        return host.await(manager.prefix + "broadcast." + broadcast);
    }

    /** Runs a request and returns the STATUS of the broadcast it ends with. */
    private String statusOf(Intent request, String broadcast) {
        // start delivers onStartCommand directly, and await then runs the main looper and any
        // services started meanwhile until the broadcast arrives.
        host.start(request);
        return await(broadcast).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Pass either no flags, meaning all three helpers should be false, or exactly three flags in
     * expanding, loading, saving order.
     */
    private void assertStatus(PlaylistStatus expected, boolean... expandingLoadingSaving) {
        assertEquals(expected, manager.readStatus.apply(app));
        for (int i = 0; i < 3; i++) {
            assertEquals(expected + " helper " + i, expandingLoadingSaving.length > 0 && expandingLoadingSaving[i],
                    manager.expandingLoadingSaving.get(i).test(app));
        }
    }

    /**
     * Every field is set, so the save-and-load round trip checks each one; extra is null so that
     * the null survives the trip too.
     */
    private static Playlist sample() {
        Playlist playlist = new Playlist.PlaylistBuilder("id-7", "Evening")
                .setEntries(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                        new String[] {"first", "second"}, new String[] {"audio", "talk"})
                .build();
        playlist.filesResId = R.array.playlist_files;
        playlist.titlesResId = R.array.playlist_titles;
        playlist.descriptionsResId = R.array.playlist_descriptions;
        playlist.trackTypesResId = R.array.playlist_track_types;
        playlist.url = "http://example.invalid/list";
        playlist.format = "m3u";
        playlist.artistName = "Artist";
        playlist.extra = null;
        playlist.languageCode = "ar";
        playlist.albumTitle = "Album";
        return playlist;
    }

    /**
     * Flattens a playlist to one string, with header fields joined by "|" and each track's fields
     * by "/", such as "|a.mp3/A/first/audio"; a null field shows as "null".
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.title, p.url, p.format, p.artistName,
                String.valueOf(p.extra), p.languageCode, p.albumTitle) + "|" + p.filesResId + "|" + p.titlesResId
                + "|" + p.descriptionsResId + "|" + p.trackTypesResId);
        for (Playlist.Track t : p.tracks) {
            s.append("|").append(String.join("/", t.file, t.title, t.description, t.trackType));
        }
        return s.toString();
    }

    /**
     * Passes the four array resource ids that EXPAND builds the tracks from; they are the same ids
     * that sample() stores.
     */
    private Intent expand() {
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Overwrites the file's first eight bytes with a big-endian long and keeps the rest, since
     * "rw" does not truncate; the loads that follow are expected to read this as the save time.
     */
    private void dateFile(long time) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath(name), "rw")) {
            file.writeLong(time);
        }
    }

    @Test
    public void saveThenLoadGivesBackTheSamePlaylist() {
        Playlist saved = sample();
        // The current playlist is what SAVE writes.
        manager.setCurrent.accept(saved);
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", name));
        assertEquals(name, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertStatus(PlaylistStatus.SAVED);
        // Clearing it forces the load to rebuild the playlist from the file instead of handing
        // back the saved object.
        manager.setCurrent.accept(null);

        host.start(manager.loadIntent.apply(app, name));

        assertEquals("id-7", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The loaded playlist is a new object, so the two are compared field by field through
        // describe.
        assertEquals(describe(saved), describe(manager.current.get()));
        // The load is also expected to publish that same instance to AudioService.latestPlaylist.
        assertSame(manager.current.get(), AudioService.latestPlaylist);
        assertStatus(PlaylistStatus.FRESH);
    }

    @Test
    public void expandGivesTheShippedTracksAndSavesThem() {
        Playlist original = sample();
        // With no tracks to start with, any tracks present after expanding can only come from the
        // resource arrays.
        original.tracks.clear();
        manager.setCurrent.accept(original);

        host.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", name));

        assertEquals("id-7", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = manager.current.get();
        // Only the part from "|track1" on is compared, which holds the tracks built from the
        // resource arrays.
        assertEquals("|track1.mp3/Track 1/First placeholder track/audio|track2.mp3/Track 2/Second placeholder track/audio",
                describe(expanded).substring(describe(expanded).indexOf("|track1")));
        // The playlist as it was before expanding is kept in AudioService.originalPlaylist.
        assertSame(original, AudioService.originalPlaylist);
        // SAVE_AFTER_EXPANDING makes this one request also save under FILENAME, so a second
        // broadcast follows the expand broadcast.
        assertEquals(name, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath(name).exists());
        assertStatus(PlaylistStatus.SAVED);
    }

    @Test
    public void loadAfterCancelReportsCancelledLoading() {
        manager.setCurrent.accept(sample());
        // The cancel comes before any load, and the next load is expected to report it as
        // CANCELLED_LOADING on the ERROR broadcast.
        host.start(action("CANCEL"));

        assertEquals("CANCELLED_LOADING", statusOf(manager.loadIntent.apply(app, name), "ERROR"));
        assertStatus(PlaylistStatus.CANCELLED_LOADING);
    }

    @Test
    public void loadBranches() throws IOException {
        // The same intent is reused for each LOAD; each statusOf call still waits for a new
        // broadcast because await skips the ones already returned.
        Intent load = action("LOAD").putExtra(EXTRA + "FILENAME", name);
        // Nothing has been saved under this name yet, so the load reports NOT_FOUND.
        assertEquals("NOT_FOUND", statusOf(load, "PLAYLIST_NOT_LOADED"));
        assertStatus(PlaylistStatus.NOT_FOUND);

        manager.setCurrent.accept(sample());
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", name));
        await("PLAYLIST_SAVED");
        // Dates the file 2 × 86,400,000 = 172,800,000 ms before now, which the load is expected to
        // reject as STALE.
        dateFile(System.currentTimeMillis() - 2 * DAY);
        assertEquals("STALE", statusOf(load, "PLAYLIST_NOT_LOADED"));
        assertStatus(PlaylistStatus.STALE);

        // A time one day ahead is also expected to be STALE, so times in the future are refused
        // too.
        dateFile(System.currentTimeMillis() + DAY);
        assertEquals("STALE", statusOf(load, "PLAYLIST_NOT_LOADED"));

        // An empty file name is reported as ERROR_LOADING on the ERROR broadcast, not as
        // PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", statusOf(action("LOAD").putExtra(EXTRA + "FILENAME", ""), "ERROR"));
        assertStatus(PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() {
        manager.setCurrent.accept(null);

        // With no current playlist, expanding fails and must not record an original playlist.
        assertEquals("ERROR_EXPANDING", statusOf(expand(), "ERROR"));
        assertStatus(PlaylistStatus.ERROR_EXPANDING);
        assertNull(AudioService.originalPlaylist);

        assertEquals("ERROR_SAVING", statusOf(action("SAVE").putExtra(EXTRA + "FILENAME", name), "ERROR"));
        assertStatus(PlaylistStatus.ERROR_SAVING);
        // A failed save must not create the file.
        assertFalse(app.getFileStreamPath(name).exists());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // Before any status is stored, readStatus gives UNKNOWN and all three helpers are false.
        assertStatus(PlaylistStatus.UNKNOWN);
        // The preferences name is manager.prefix without its final character.
        String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
        for (PlaylistStatus busy : new PlaylistStatus[] {PlaylistStatus.EXPANDING, PlaylistStatus.LOADING, PlaylistStatus.SAVING}) {
            // commit writes synchronously, so readStatus sees the new STATUS at once.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", busy.name()).commit();
            boolean expanding = busy == PlaylistStatus.EXPANDING;
            // Expected flags: EXPANDING gives true, true, true; LOADING gives false, true, false;
            // SAVING gives false, false, true.
            assertStatus(busy, expanding, expanding || busy == PlaylistStatus.LOADING, expanding || busy == PlaylistStatus.SAVING);
        }
    }
}
