package com.ralronia.alkahefeslam1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.ralronia.alkahefeslam1.Playlist.PlaylistBuilder;
import com.ralronia.alkahefeslam1.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager loads, expands and saves playlists on a worker thread.
 * 
 * <code>LOAD</code> requests that a playlist be loaded from file, specified by a
 * <code>FILENAME</code> extra. Optionally, a maximum age in milliseconds can be
 * specified via a <code>MAX_AGE_MILLISECS</code> extra (one day if absent; a
 * value of 0 or less disables the age check).
 * 
 * <code>EXPAND</code> requests that the current playlist be expanded. The
 * expanded playlist replaces the existing one. The playlist resources are
 * supplied using the <code>FILES_RES_ID</code>, <code>TITLES_RES_ID</code>,
 * <code>DESCRIPTIONS_RES_ID</code> and <code>TRACK_TYPES_RES_ID</code> extras.
 * Optionally, an expanded playlist can be saved to file by setting the
 * <code>SAVE_AFTER_EXPANDING</code> extra to <code>true</code> and by
 * specifying a <code>FILENAME</code>.
 * 
 * <code>SAVE</code> requests that the current playlist be saved to file. A
 * <code>FILENAME</code> extra is required.
 * 
 * <code>CANCEL</code> requests that any current load or expansion be cancelled.
 * 
 * Results are sent as local broadcasts and the current status is stored in
 * shared preferences.
 */
public class Audioplayer_1607970367_535e85f85a_PlaylistManager extends IntentService {
    // Actions
    public static final String LOAD = "com.ralronia.alkahefeslam1.Audioplayer_1607970367_535e85f85a.PlaylistManager.action.LOAD";
    /**
     * Runs on the worker thread after any queued LOAD or SAVE, and replaces the current playlist
     * with the expanded one.
     */
    public static final String EXPAND = "com.ralronia.alkahefeslam1.Audioplayer_1607970367_535e85f85a.PlaylistManager.action.EXPAND";
    public static final String SAVE = "com.ralronia.alkahefeslam1.Audioplayer_1607970367_535e85f85a.PlaylistManager.action.SAVE";
    /**
     * Unlike the other actions, this one is handled in onStartCommand on the main thread, so it
     * takes effect while a queued request is still running.
     */
    public static final String CANCEL = "com.ralronia.alkahefeslam1.Audioplayer_1607970367_535e85f85a.PlaylistManager.action.CANCEL";

    // Broadcast actions
    private static final String PLAYLIST_LOADED =
            "com.ralronia.alkahefeslam1.Audioplayer_1607970367_535e85f85a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ran but gave no playlist; the STATUS extra says why, for example STALE or
     * NOT_FOUND.
     */
    private static final String PLAYLIST_NOT_LOADED =
            "com.ralronia.alkahefeslam1.Audioplayer_1607970367_535e85f85a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            "com.ralronia.alkahefeslam1.Audioplayer_1607970367_535e85f85a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            "com.ralronia.alkahefeslam1.Audioplayer_1607970367_535e85f85a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every failure and cancellation goes out under this one action; receivers tell them apart by
     * the STATUS extra.
     */
    private static final String LOADER_ERROR =
            "com.ralronia.alkahefeslam1.Audioplayer_1607970367_535e85f85a.PlaylistManager.broadcast.ERROR";

    // Extras
    public static final String FILENAME = "com.ralronia.alkahefeslam1.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID = "com.ralronia.alkahefeslam1.PlaylistManager.extra.PLAYLIST_ID";
    public static final String SAVE_AFTER_EXPANDING = "com.ralronia.alkahefeslam1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String MAX_AGE_MILLISECS = "com.ralronia.alkahefeslam1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID = "com.ralronia.alkahefeslam1.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.ralronia.alkahefeslam1.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.ralronia.alkahefeslam1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.ralronia.alkahefeslam1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String STATUS = "com.ralronia.alkahefeslam1.PlaylistManager.extra.STATUS";
    
    /**
     * Returns only the prefix the action and broadcast strings start with; the extras use a
     * shorter prefix, so it does not match them.
     */
    public static String getActionPrefix() {
        return "com.ralronia.alkahefeslam1.Audioplayer_1607970367_535e85f85a.PlaylistManager.";
    }

    // Playlist
    private static Playlist currentPlaylist;

    /**
     * Shared by every instance through a static field, so the playlist outlives a stopped service
     * but not the process.
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Playlist loader/expander objects
    private volatile PlaylistFile playlistStore;
    private volatile PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Broadcast manager
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1607970367_535e85f85a_PlaylistManager() {
        super("Audioplayer_1607970367_535e85f85a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any current operations
        if (this.status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isReading() || playlistStore.isWriting())) {
            // Abort the load
            playlistStore.loadState = PlaylistFile.PlaylistLoadState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isQueued())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process command
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                // Cancel any current operations
                cancelled = true;
                if (this.playlistStore != null) {
                    // Abort the load
                    playlistStore.loadState = PlaylistFile.PlaylistLoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }

        // Calling the superclass is what queues the intent for onHandleIntent, so CANCEL also
        // reaches the worker thread, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get command
        if (intent != null) {

            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                // Configure loader
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Default maximum age is one day
                final long maxAgeMillisecs =
                        intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Ensure a file has been specified
                if (filename == null || "".equals(filename)) {
                    // Show error and exit
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename is passed as is, so a null name yields a broadcast with no
                    // FILENAME extra.
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // Load playlist
                Playlist loadedPlaylist =
                        loadPlaylist(filename, maxAgeMillisecs);

                // Ignore the results if cancelled
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander
                                .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // Send broadcast
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        sendLoadedBroadcast(filename, loadedPlaylist);
                    }
                } else {
                    sendNotLoadedBroadcast(filename);
                }

            } else if (EXPAND.equals(action)) {
                // Configure expander
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = existingPlaylist.id;
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // A null filename still passes this test; savePlaylist later rejects it with an
                // ERROR_SAVING broadcast.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                // Expand playlist. Run blocking call directly; the calling
                // thread is the service's worker thread.

                // Check whether a cancel request has been received
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, existingPlaylist.id);
                    return;
                } else if (existingPlaylist != null) {
                    // Configure and run the playlist expander
                    Resources res = getResources();
                    if (res != null) {
                        // Get playlist builder
                        playlistExpander = new PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
                        if (playlistExpander != null) {
                            // getStringArray throws Resources.NotFoundException when an extra was
                            // absent and the id is 0; that exception is not caught here.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            // The builder keeps the resource ids of the existing playlist, not the
                            // ids taken from the intent extras.
                            playlistExpander.filesResId = existingPlaylist.filesResId;
                            playlistExpander.descriptionsResId = existingPlaylist.descriptionsResId;
                            playlistExpander.titlesResId = existingPlaylist.titlesResId;
                            playlistExpander.trackTypesResId = existingPlaylist.trackTypesResId;
                            
                            expandedPlaylist = playlistExpander.setEntries(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Ignore the results if cancelled
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return; // Don't send a broadcast
                }

                // Send broadcast
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service directly
                    AudioService.notifyPlaylistExpanded(existingPlaylist);

                    if (expandedPlaylist != null) {
                        sendExpandedBroadcast(expandedPlaylist);
                    }

                    // Save playlist
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (SAVE.equals(action)) {
                // Configure saver
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }

        }
    }

    /**
     * Read the playlist from file and update the status
     * 
     * @param filename the file to read
     * @param maxAgeMillisecs maximum age of the file; 0 or less disables the check
     * @return the Playlist built from the file, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // The store is assigned to the field before load begins, so a CANCEL arriving on the main
        // thread can mark it CANCELLED mid-read.
        playlistStore = new PlaylistFile(); // Allocate here so that cancel
                // request works
        if (playlistStore != null) {
            try {
                // Get current time
                long currentTimeMillis = System.currentTimeMillis();

                // Load the playlist
                playlistStore.read(this, filename);

                // Ignore the results if cancelled
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // Returns null without setting a status, so the status stays LOADING unless
                    // the caller changes it.
                    return result;
                }

                // See whether the playlist is fresh, if a freshness interval
                // has been specified. The playlist is not fresh if the current
                // time minus the file timestamp is negative or greater than the
                // freshness interval.
                long ageMillisecs = currentTimeMillis - playlistStore.timestamp;
                // Example: with a max age of 86400000 ms, a file 90000000 ms old is stale, and so
                // is a file whose timestamp lies in the future. A max age of 0 disables the check.
                boolean playlistIsStale =
                        maxAgeMillisecs > 0
                                && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs);
                if (playlistIsStale) {
                    // Stale
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Get resulting playlist
                    result = playlistStore.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    
                    // Notify the audio service that the playlist has
                    // finished loading
                    AudioService.notifyPlaylistLoaded(result);
                }

            } catch (FileNotFoundException e) {
                // File not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // An IOException other than FileNotFoundException leaves the result null, so the
                // caller sends a NOT_LOADED broadcast with STATUS ERROR_LOADING.
                e.printStackTrace();
                // Error
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Save the playlist to file
     * 
     * @param playlist Playlist to save
     * @param filename Filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Configure saver
            setStatus(PlaylistStatus.SAVING);
            // Replaces any store left from a load, so a later cancel in onDestroy acts on this
            // save store.
            this.playlistStore = new PlaylistFile(playlist);
            if (playlistStore == null) {
                return;
            }

            // Save the playlist
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        } else {
            // A null playlist, for example a SAVE before any load, ends here with an ERROR_SAVING
            // broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }

    }

    /**
     * Set status and save to shared preferences
     * 
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences write because the broadcasts read it for their
        // STATUS extra.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Save status to preferences
     * 
     * @param key preference key
     * @param status status to store
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // Write status to Shared Preferences
        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.ralronia.alkahefeslam1.Audioplayer_1607970367_535e85f85a.PlaylistManager",
                        MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus called from another component sees
                // the new value at once; that is acceptable on the worker thread.
                editor.commit();
            }
        }
    }
    
    /**
     * Read status from preferences
     * 
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final String key = "STATUS";
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "com.ralronia.alkahefeslam1.Audioplayer_1607970367_535e85f85a.PlaylistManager",
                        MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(key)) {
                // valueOf throws IllegalArgumentException if the stored text names no
                // PlaylistStatus constant.
                result =
                        PlaylistStatus.valueOf(sharedPreferences.getString(key,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    /**
     * Return whether the playlist is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, so it still reports EXPANDING if the process died while
        // expanding.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether the PlaylistManager is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Create a <code>LOAD</code> intent
     * @param context
     * @param filename the file to load the playlist from, with no maximum age
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audioplayer_1607970367_535e85f85a_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 disables the freshness check, so a file of any age is loaded.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast message when a playlist has been loaded
     * 
     * @param playlist
     */
    private void sendLoadedBroadcast(String filename, Playlist playlist) {
        // Set results
        currentPlaylist = playlist;

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(PLAYLIST_ID, playlist.id);
        // Goes through the local broadcast manager, so only receivers inside this app get the
        // result.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast message when a playlist has not been loaded
     * @param filename
     */
    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist, for example STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast message when a playlist has been expanded
     * @param playlist
     */
    private void sendExpandedBroadcast(Playlist playlist) {
        // Set results
        currentPlaylist = playlist;

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast message when a playlist has been saved
     * @param filename
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast message when an error occurs
     * @param filename
     * @param playlistid
     */
    private void sendErrorBroadcast(String filename, String playlistid) {
        Intent intent = new Intent();
        intent.setAction(LOADER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must be set before this is called, as every caller does, or the stale status
        // would be sent.
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistid != null) {
            intent.putExtra(PLAYLIST_ID, playlistid);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
