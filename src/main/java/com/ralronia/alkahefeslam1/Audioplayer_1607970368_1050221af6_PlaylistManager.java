/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and its helpers. Each
 * result goes out as a local broadcast carrying the file name, playlist id or status. The loaded
 * or expanded playlist is kept in a static field shared with callers. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader or expander so the worker
 * reports a cancelled status.
 */
package com.ralronia.alkahefeslam1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, saving and expansion of Playlists.
 */
public class Audioplayer_1607970368_1050221af6_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns them on the worker thread; loader is replaced on every load and every
     * save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; the load and expand broadcasts set it just
     * before sending, so receivers calling getCurrentPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1607970368_1050221af6_PlaylistManager() {
        super("Audioplayer_1607970368_1050221af6_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write under way while status is SAVING is left to finish when the service is
        // destroyed; reads and writes under any other status are marked cancelled.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isReading() || loader.isWriting())) {
            loader.loadState = Playlist.PlaylistFile.PlaylistLoadState.CANCELLED;
        }
        if (null != expander && (expander.isQueued() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before IntentService queues it for
     * onHandleIntent, so a CANCEL reaches the loader or expander while the worker thread is still
     * busy with an earlier intent. The cancelled flag stays set for the rest of this service
     * instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audioplayer_1607970368_1050221af6_PlaylistManager.getActionPrefix() + "action.CANCEL")
                    .equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.loadState = Playlist.PlaylistFile.PlaylistLoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on, so it is queued and reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audioplayer_1607970368_1050221af6_PlaylistManager.getActionPrefix() + "action.LOAD")
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day.
                long receivedStalenessThresholdMillis = intent.getLongExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // An absent or empty name fails at once with ERROR_LOADING, before any loader is
                // created.
                if (fileName == null || "".equals(fileName) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, receivedStalenessThresholdMillis);
                // Checked after loading, so a cancel that arrives during the read wins even when a
                // playlist came back: the status becomes CANCELLED_LOADING and no loaded broadcast
                // is sent.
                if (cancelled || (null != loader && loader.isCancelled()) ||
                        (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null playlist here carries whatever status loadPlaylist left, such as
                // NOT_FOUND, STALE or ERROR_LOADING, in the not-loaded broadcast.
                if (playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                }

            }
            else if ((Audioplayer_1607970368_1050221af6_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get current Playlist.

                final Playlist currentPlaylist = Audioplayer_1607970368_1050221af6_PlaylistManager.getCurrentPlaylist();
                if (null == currentPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken before expansion so every error broadcast below can name the
                // playlist that was being expanded.
                final String sid = currentPlaylist.id;
                Playlist playlist = null;
                // Each resource id defaults to 0 when absent; all four must name string-array
                // resources, since getStringArray is called on each.
                final int filesResId = intent.getIntExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String expandedPlaylistFilename = intent.getStringExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off even when SAVE_AFTER_EXPANDING is true.
                boolean saveExpandedPlaylist = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A CANCEL received before expansion started stops here with CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sid);
                    return;
                } else if ((null != currentPlaylist)) {

                    // Our current playlist needs expanding.
                    final Resources resources = getResources();
                    if (null != resources) {
                        expander =
                                new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (null != expander) {
                            final String[]
                                files = resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                descriptions = resources.getStringArray(descriptionsResId),
                                trackTypes = resources.getStringArray(trackTypesResId);

                            // Propagate properties from current playlist to its expansion.
                            expander.language = currentPlaylist.languageCode;
                            expander.title = currentPlaylist.title;
                            expander.artistName = currentPlaylist.artistName;
                            expander.albumTitle = currentPlaylist.albumTitle;

                            playlist = expander.
                                    setEntries(files,
                                            titles,
                                            descriptions,
                                            trackTypes).
                                    build();
                        }
                    }

                }
                // If player was cancelled whilst expanding the current playlist then we consider
                // the request to cancel as having "won".
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sid);
                    return;
                } else if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.notifyPlaylistExpanded(currentPlaylist);
                    // Propagate to whoever's listening that we managed to load/expand this playlist.
                    broadcastPlaylistExpanded(playlist);
                    if (saveExpandedPlaylist) {
                        savePlaylist(playlist, expandedPlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sid);
                }
            }
            else if ((Audioplayer_1607970368_1050221af6_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes the static current playlist; a null playlist or an absent or empty
                // file name ends in ERROR_SAVING and an error broadcast.
                final String fileName = intent.getStringExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.FILENAME");
                // Get current Playlist.

                savePlaylist(Audioplayer_1607970368_1050221af6_PlaylistManager.getCurrentPlaylist(), fileName);
            }
            else if ((Audioplayer_1607970368_1050221af6_PlaylistManager.getActionPrefix() +
                    "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
                return;
            }
        }
    }

    /**
     * Returns a playlist only when the read is neither cancelled, failed nor stale, otherwise null
     * with the reason left in status. A threshold of 0 or less turns the age check off. Example: a
     * one-day threshold (86,400,000 ms) and a file stamped two days earlier give an age of
     * 172,800,000 ms, over the threshold, so the status is STALE and null is returned; a timestamp
     * later than now also counts as stale.
     */
    private Playlist loadPlaylist(final String fileName, long stalenessThresholdMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (null != loader) {
            try {
                // The time is taken before the read, so time spent reading does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.read(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = now - loader.timestamp;
                    if (stalenessThresholdMillis > 0 &&
                            (ageMillis < 0 || ageMillis > stalenessThresholdMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException notFoundEx) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file is told apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Success sets SAVED, broadcasts the file name and returns early; a null playlist, an absent
     * or empty name or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String fileName) {
        if (null != playlist && null != fileName && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning loader lets onStartCommand cancel the write, while onDestroy leaves it
            // alone because status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change is written through at once, so the stored value tracks the field.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences store =
                getSharedPreferences("com.ralronia.alkahefeslam1.Audioplayer_1607970368_1050221af6.PlaylistManager",
                        MODE_PRIVATE);
        if (null != store) {
            SharedPreferences.Editor editor = store.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after sees the new value; it runs on the worker thread, so the wait does not
                // stall the UI.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored yet; otherwise valueOf maps the stored name back,
     * which relies on that key holding only names written by persistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
        final SharedPreferences store = context.getSharedPreferences(
                "com.ralronia.alkahefeslam1.Audioplayer_1607970368_1050221af6.PlaylistManager",
                MODE_PRIVATE);
        if (null != store) {
            final String statusName = "STATUS";
            if (store.contains(statusName)) {
                statusVal =
                        PlaylistStatus.valueOf(store.
                                getString(statusName, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusVal;
    }
    // Uses persisted playlist status.
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading too, since it produces a new current playlist.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status  = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING is included because an expansion with SAVE_AFTER_EXPANDING ends in savePlaylist.
     */
    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status  = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * The maximum age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * loaded however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audioplayer_1607970368_1050221af6_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, context, Audioplayer_1607970368_1050221af6_PlaylistManager.class);
        intent.putExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent i = new Intent();
        i.setAction(Audioplayer_1607970368_1050221af6_PlaylistManager.getActionPrefix() +
                "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Only the id travels in the intent; receivers fetch the playlist itself through
     * getCurrentPlaylist, set just before sending.
     */
    private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(Audioplayer_1607970368_1050221af6_PlaylistManager.getActionPrefix() +
                    "broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1607970368_1050221af6_PlaylistManager.setCurrentPlaylist(playlist);
            i.putExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.FILENAME", fileName);
            i.putExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Carries the status so receivers can tell a missing, stale or unreadable file apart.
     */
    private void broadcastPlaylistNotLoaded(final String fileName) {
        final Intent i = new Intent();
        i.setAction(Audioplayer_1607970368_1050221af6_PlaylistManager.getActionPrefix() +
                "broadcast.PLAYLIST_NOT_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.STATUS", status.name());
        i.putExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent i = new Intent();
        i.setAction(Audioplayer_1607970368_1050221af6_PlaylistManager.getActionPrefix() +
                "broadcast.PLAYLIST_EXPANDED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1607970368_1050221af6_PlaylistManager.setCurrentPlaylist(playlist);
        i.putExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * File name and playlist id are added only when non-null, so receivers must treat either extra
     * as optional; the status is always present.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(Audioplayer_1607970368_1050221af6_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.STATUS", status.name());
        if (null != fileName) {
            i.putExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.FILENAME", fileName);
        }
        if (null != playlistId) {
            i.putExtra("com.ralronia.alkahefeslam1.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * All actions and broadcasts are built from this prefix, so intents and receiver filters must
     * use it to match.
     */
    public static String getActionPrefix() {
        return "com.ralronia.alkahefeslam1.Audioplayer_1607970368_1050221af6.PlaylistManager.";
    }
}
