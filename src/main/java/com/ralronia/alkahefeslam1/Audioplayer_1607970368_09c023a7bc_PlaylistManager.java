/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, savePlaylist or the inline expand step. Each of these records progress through
 * setStatus, which writes both a field and private shared preferences, so the static readStatus
 * helpers can query the status from other components. Cancel requests arrive in onStartCommand on
 * the main thread and mark the current PlaylistFile and builder, which the worker then checks. The
 * last loaded or expanded playlist is kept in a static field, and expand and save read it as their
 * input.
 */
package com.ralronia.alkahefeslam1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, saves and expands playlist files and reports
 * the results through local broadcasts.
 */
public class Audioplayer_1607970368_09c023a7bc_PlaylistManager extends IntentService {

    // Prefix for actions and broadcasts
    public static String getPrefix() {
        // Every ACTION_* constant is built from this string in its static initialiser, so changing
        // it renames all actions and broadcasts; senders and receivers must agree on it.
        return "com.ralronia.alkahefeslam1.Audioplayer_1607970368_09c023a7bc.PlaylistManager.";
    }

    /**
     * Preferences key under which setStatus stores the status enum name and from which readStatus
     * reads it back.
     */
    public static final String STATUS_KEY = "STATUS";
    public static final String EXTRA_FILENAME      = "com.ralronia.alkahefeslam1.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS        = "com.ralronia.alkahefeslam1.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID   = "com.ralronia.alkahefeslam1.PlaylistManager.extra.PLAYLIST_ID";

    // Playlist data is considered "fresh" by default if it was saved within 1 day
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronia.alkahefeslam1.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Parameters for expanding
    public static final String EXTRA_FILES_RES_ID  = "com.ralronia.alkahefeslam1.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Each of these extras must name a string-array resource; a missing extra reads as 0 in the
     * expand step.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.ralronia.alkahefeslam1.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronia.alkahefeslam1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronia.alkahefeslam1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the EXPAND intent also carries a non-empty filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
                               "com.ralronia.alkahefeslam1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Actions
    public static final String ACTION_LOAD   = getPrefix() + "action.LOAD";
    /**
     * ACTION_SAVE and ACTION_EXPAND take their playlist from currentPlaylist rather than from the
     * intent.
     */
    public static final String ACTION_SAVE   = getPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    /**
     * Handled in onStartCommand, so it takes effect without waiting behind queued work.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Broadcast messages
    public static final String ACTION_PLAYLIST_LOADED   = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries only the playlist id; the expanded playlist itself is published through
     * currentPlaylist.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED    = getPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent when a load finishes without a playlist and without cancellation; EXTRA_STATUS tells a
     * stale file apart from a missing or unreadable one.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Error broadcasts carry EXTRA_STATUS plus the filename and/or playlist id when known;
     * receivers tell the cause apart by the status name.
     */
    public static final String ACTION_ERROR       = getPrefix() + "broadcast.ERROR";

    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * assigns these on the worker thread; the cancel code needs to see the object the worker is
     * using now.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by ACTION_CANCEL on the main thread and read by the worker after a load and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance; the broadcast methods and setCurrentPlaylist
     * set it, and the expand and save steps read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1607970368_09c023a7bc_PlaylistManager() {
        super("Audioplayer_1607970368_09c023a7bc_PlaylistManager");
    }

    /**
     * The field feeds this instance's broadcasts, and the preferences copy lets readStatus answer
     * from any other context.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(
                "com.ralronia.alkahefeslam1.Audioplayer_1607970368_09c023a7bc.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been saved; the stored string must be a PlaylistStatus
     * constant name, as setStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.ralronia.alkahefeslam1.Audioplayer_1607970368_09c023a7bc.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Any other status, UNKNOWN included, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires a
     * positive limit.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent =
                new Intent(ACTION_LOAD, null, context,
                        Audioplayer_1607970368_09c023a7bc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in the SAVING state is left to finish, while reads and other writes are marked
        // cancelled.
        if (     (status != PlaylistStatus.SAVING))
        {
            if ((playlistFile != null) && (playlistFile.isReading() || playlistFile.isWriting()))
            {
                // Cancel any ongoing file operation unless saving
                playlistFile.loadState = Playlist.PlaylistFile.PlaylistLoadState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status is.
        if ((builder != null) && (builder.isRunning() || builder.isQueued())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent joins the worker queue.
        // Cancelling here can therefore interrupt the intent that is currently being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // Cancel any file read or write
                if (playlistFile != null) {
                    playlistFile.loadState = Playlist.PlaylistFile.PlaylistLoadState.CANCELLED;
                }

                // Cancel any playlist building
                if (builder != null) {
                    builder.cancel();
                }

                // onDestroy runs after this and repeats the cancellation of the builder.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents that lack the extra are limited to one day; createLoadIntent passes 0
                // for no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // A null or empty filename ends the load at once with ERROR_LOADING.
                if (     (filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A cancelled file read is checked here too, and takes priority over a normal null
                // result.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                              || (builder      != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING if the read failed without an exception.
                if (playlist == null) {

                    // Broadcast failure to load playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                } else {
                    broadcastLoaded(filename, playlist);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);

                // If there is no current playlist, expandedPlaylist stays null and the request
                // ends as ERROR_EXPANDING with a null id.
                final Playlist playlist = currentPlaylist;
                String id = null;
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean save = false;

                if (playlist != null) {
                    id = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // Build a new playlist from the resource arrays
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (builder != null) {

                                // Each resource id must name a string-array resource; the arrays
                                // become the entries of the new playlist.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                builder.url = playlist.url;
                                builder.format = playlist.format;
                                builder.artistName = playlist.artistName;
                                builder.extra = playlist.extra;
                                // The new playlist keeps the id, title, url, format, artistName
                                // and extra of the current one, but its entries come only from the
                                // four arrays.
                                expandedPlaylist = builder
                                        .setEntries(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel that arrives during the build is reported
                    // as CANCELLED_EXPANDING even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                }
                
                if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // Pass the original playlist to the audio service
                    AudioService.notifyPlaylistExpanded(playlist);

                    // broadcastExpanded makes the expanded playlist current, so a later SAVE or
                    // EXPAND works on it.
                    broadcastExpanded(expandedPlaylist.id, expandedPlaylist);

                    // Receivers get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR;
                    // meanwhile the status moves from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                
                setStatus(PlaylistStatus.SAVING);

                // A null playlist or a null or empty filename ends as ERROR_SAVING inside
                // savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            
            } else if (ACTION_CANCEL.equals(action)) {
                
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only on the FRESH path and null otherwise. Example: with a one-day limit
     * (86,400,000 ms), a file saved two days ago has an age of 172,800,000 ms, which exceeds the
     * limit, so the status is STALE and the result is null; a timestamp in the future also counts
     * as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                playlistFile.read(this, filename);
                // A cancelled or failed read returns null without changing the status;
                // onHandleIntent then checks for cancellation.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

                    long ageMillisecs = now - playlistFile.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Keep track of this latest playlist
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * SAVED is reached only when the write succeeds; invalid arguments or an IOException fall
     * through to ERROR_SAVING with an error broadcast that names the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so that a cancel request can mark this write.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {

        if (playlist != null) {

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist on
            // delivery see the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpanded(String id, Playlist playlist) {

        if (playlist != null) {
            
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status field is read at send time, so callers must call setStatus first, as every caller
     * does.
     */
    private void broadcastError(String filename, String id) {
        
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
