package com.ralronia.alkahefeslam1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ralronia.alkahefeslam1.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central owner of the audio cache map. Other components talk to it through start intents and
 * binding, and it reports back through local broadcasts. It relays results from the downloader,
 * saver, loader and updater services, which report to it through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheControl.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Set<String> queuedUrls;
    private String savingFileName;
    private String loadingFileName;
    private long lastAccessTime;
    private long lastSavedTime;
    /** When the save of savingFileName was started; a SAVED result counts as saved up to then. */
    private long saveStartTime;
    /**
     * Name of a load to start once the running save finishes. Each saver result branch starts it
     * and then clears it.
     */
    private String pendingLoadFile = "";
    private String currentCacheFile = ""; // Track which file is current
    /**
     * Raised by showForeground on every downloadFile call that gets past the queued check, and
     * lowered by finishDownload. The foreground notification is removed only when it returns to
     * zero.
     */
    private int activeDownloadCount;


    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the channel for the Foreground service mandatory notification:
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }


        // Create the map used to cache the audio files if there is no usable one:
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            // The field initializer has already built a map. This replaces it only when it is
            // missing or is the shared EMPTY instance, so a live map is never discarded here.
            this.cache = new AudioCacheMap(getMaxSize(), deleteListener);
        }

        // The statusCallback field is declared after the cache field, so it is still null when the
        // cache initializer runs. It must be attached here, or status changes would not update
        // lastAccessTime and no STATUS_CHANGE broadcasts would be sent.
        this.cache.statusListener = this.statusCallback;

        // Set up for Local Broadcasts from the FileDownloader:
        //
        if (this.downloaderReceiver == null) {

            // Set up our Local Broadcast Receiver:
            IntentFilter downloaderFilter = new IntentFilter("com.ralronia.alkahefeslam1.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ralronia.alkahefeslam1.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ralronia.alkahefeslam1.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ralronia.alkahefeslam1.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ralronia.alkahefeslam1.FileDownloader.broadcast.ERROR");

            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate our Broadcast Receiver:
            this.downloaderReceiver = new FileDownloaderReceiver();

            // Only register if we got it:
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        // Set up for Local Broadcasts from the AudioCacheSaver:
        //
        if (this.saverReceiver == null) {

            // Set up our Local Broadcast Receiver:
            IntentFilter saverFilter = new IntentFilter("com.ralronia.alkahefeslam1.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ralronia.alkahefeslam1.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ralronia.alkahefeslam1.AudioCacheSaver.broadcast.ERROR");

            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate our Broadcast Receiver:
            this.saverReceiver = new AudioCacheSaverReceiver();

            // Only register if we got it:
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);

                // Reset so that the first save of any name passes the same-name check in
                // startSave.
                this.savingFileName = "";
            }
        }


        // And for the AudioCacheLoader:
        //
        if (this.loaderReceiver == null) {

            // Set up our Local Broadcast Receiver:
            IntentFilter loaderFilter = new IntentFilter("com.ralronia.alkahefeslam1.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ralronia.alkahefeslam1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ralronia.alkahefeslam1.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ralronia.alkahefeslam1.AudioCacheLoader.broadcast.ERROR");

            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate our Broadcast Receiver:
            this.loaderReceiver = new AudioCacheLoaderReceiver();

            // Only register if we got it:
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);

                // Reset so that the first load of any name passes the same-name check in
                // startLoad.
                this.loadingFileName = "";
            }
        }


        // And for the AudioCacheUpdater:
        //
        if (this.updaterReceiver == null) {

            // Set up our Local Broadcast Receiver:
            IntentFilter updaterFilter = new IntentFilter("com.ralronia.alkahefeslam1.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ralronia.alkahefeslam1.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ralronia.alkahefeslam1.AudioCacheUpdater.broadcast.ERROR");

            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate our Broadcast Receiver:
            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            // Only register if we got it:
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_NOT_STICKY means the system never restarts this service with a null intent, so
        // only callers that pass an intent without an action could reach getAction and equals with
        // a null.
        String action = intent.getAction();

        if (action.equals("com.ralronia.alkahefeslam1.AudioCache.action.START")) {


            // For the start action we don't need to do anything other than make sure we start
            // up the service:

        } else if (action.equals("com.ralronia.alkahefeslam1.AudioCache.action.SAVE_CACHE")) {

            // Save the cache to disk:

            // The file name we should save:
            String saveFileName = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FILENAME");

            // If no filename was provided or the passed filename is empty then use the current
            // filename:
            if ((saveFileName == null) || (saveFileName.length() == 0)) {

                // No filename was specified, use the current one if there is one:
                if (this.currentCacheFile != null && this.currentCacheFile.length() > 0) {

                    // If currentCacheFile is also empty, saveFileName stays empty and startSave
                    // ignores the request.
                    saveFileName = this.currentCacheFile;

                }

            }

            // If we were passed "only save if changed" then check...
            if (intent.getBooleanExtra("com.ralronia.alkahefeslam1.extra.ONLY_IF_CHANGED", false) == true) {

                // Only do the save if something has changed...
                if (hasPendingSave() == true) {

                    // Call the actual save:
                    this.saveCache(saveFileName);
                }
            } else {

                // Call the actual save:
                this.saveCache(saveFileName);
            }

        } else if (action.equals("com.ralronia.alkahefeslam1.AudioCache.action.LOAD_CACHE")) {

            // Load the passed file into the cache:

            // The file name we should load:
            String loadFileName = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FILENAME");

            // If no filename was provided or the passed filename is empty then use the current
            // filename:
            if ((loadFileName == null) || (loadFileName.length() == 0)) {

                // No filename was specified, use the current one if there is one:
                if (this.currentCacheFile != null && this.currentCacheFile.length() > 0) {

                    // If currentCacheFile is also empty, loadFileName stays empty and startLoad
                    // ignores the request.
                    loadFileName = this.currentCacheFile;
                }
            }

            // Call the load operation to load the map:
            this.startLoad(loadFileName);

        } else if (action.equals("com.ralronia.alkahefeslam1.AudioCache.action.SET_ITEM")) {

            // Nothing to do for this action.

        } else if (action.equals("com.ralronia.alkahefeslam1.AudioCache.action.DOWNLOAD")) {

            // Download an audio url to disk:

            // The url to download:
            String fromUrl = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.ralronia.alkahefeslam1.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.ralronia.alkahefeslam1.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralronia.alkahefeslam1.extra.AUTOPLAY_INTENT");

            // And initiate the download:
            this.downloadFile(fromUrl, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.ralronia.alkahefeslam1.AudioCache.action.DELETE")) {

            // Delete a downloaded audio file:

            // The url we wish to delete:
            String fileUrl = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FROM_URI");

            // And initiate the delete:
            this.deleteCachedFile(fileUrl);
        }


        // Return "not sticky":
        return START_NOT_STICKY;
    }


    private void showForeground(Notification notification) {

        // The count rises before the caller knows whether a download will start. Calls that start
        // none lower it again through finishDownload.
        this.activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    //
    // Save the current cache state to disk
    ///
    ///
    private void saveIfChanged() {

        // Only save if something has changed...
        if (this.hasPendingSave() == true) {

            // Call the method to actually save the cache:
            this.startSave(this.currentCacheFile, this.cache);
        }
    }

    private void saveCache(String filename) {

        // Call the actual save:
        this.startSave(filename, this.cache);
    }

    /**
     * Only one save per file name can be in flight. A request for a different name replaces
     * savingFileName, so results for the earlier name no longer match in AudioCacheSaverReceiver.
     */
    private void startSave(String filename, AudioCacheMap cachemap) {

        // Don't try to save without an argument and don't try to restart a save with the same
        // arguments as an already active and running save operation...:

        if (filename != null && filename.length() > 0 && cachemap != null) {

            if (filename.equals(this.savingFileName) == false) {

                // Build the intent:
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The saver is only told the file name, so the map to write must be findable
                // through the static registry under that name before the saver starts.
                registerCache(filename, cachemap);

                // The name of the file to save:
                saveIntent.putExtra("com.ralronia.alkahefeslam1.extra.FILENAME",  filename);

                // Record what we are trying to save, and when:
                this.savingFileName = filename;
                this.saveStartTime = System.currentTimeMillis();

                // Kick off the save:
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Loads are de-duplicated by name only. loadingFileName is cleared by a LOADED result for the
     * current file, or by cancel and error results, and until then the same name cannot be
     * requested again.
     */
    final void startLoad(String filename) {

        // Don't try to load without an argument and don't try to restart a load with the same
        // arguments as an already active and running load operation...:

        if (filename != null && filename.length() > 0) {

            if (filename.equals(this.loadingFileName) == false) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.ralronia.alkahefeslam1.extra.FILENAME", filename);

                // The name of the file we are loading:
                this.loadingFileName = filename;

                // And start the loader:
                startService(loadIntent);

                // The load is now running, so a pending request for the same file is dropped to
                // avoid a second start when the next save completes.
                if (filename.equals(this.pendingLoadFile) == true) {
                    this.pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Static, so registered maps outlive a single service instance. onDestroy leaves them in
     * place, and a later instance can switch back to them without reloading from disk.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null map removes the entry for that name. Empty or null names are ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        // This check always passes after the lazy creation just above.
        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    //
    // Similar to startLoad() but it loads a file and merges it into the current map, then deletes the file:
    ///
    ///
    public final void loadAndMerge(String cacheFile) {
        // The file name must be non-null. An empty name does nothing.
        if (cacheFile.length() > 0) {
            // Check if marked as not found before:
            boolean notFound = false;
            if (cacheFile.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // A file marked not found is never requested again. The mark persists in
                    // preferences under the key "notfound_" plus the name, for example
                    // "notfound_old.dat".
                    notFound = prefs.getBoolean("notfound_" + cacheFile, false);
                }
            }
            if (!notFound) {
                // The current file is never merged into itself, which would delete the live cache
                // file.
                if (!cacheFile.equals(this.currentCacheFile)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.ralronia.alkahefeslam1.extra.FILENAME", cacheFile);

                    // This flag makes the loader results take the merge path in
                    // AudioCacheLoaderReceiver, which deletes the file afterwards, instead of the
                    // normal load path.
                    loadIntent.putExtra("com.ralronia.alkahefeslam1.extra.MERGE_AND_DELETE", true);

                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Records a file as gone after a merge or a failed merge load, so loadAndMerge skips it from
     * then on.
     */
    private static void markNotFound(Context ctx, String cacheFile) {
        if (cacheFile == null || cacheFile.length() <= 0) {
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putBoolean("notfound_" + cacheFile, true);
                ed.apply();
            }
        }
    }

    /**
     * Makes the map registered for cacheFile current, or registers the in-memory map under it when
     * merging (else a new empty one) and starts loading it. The current name is updated in both
     * cases.
     */
    private void setCurrentCache(String cacheFile, boolean mergeOldIntoCache) {

        AudioCacheMap cache = AudioCacheService.getCache(cacheFile);

        if (cache == null) {
            // Keep the in-memory map when merging, else create a new empty one, and start loading
            // the file into it:
            if (mergeOldIntoCache == false || this.cache == null) {
                this.cache = new AudioCacheMap(getMaxSize(), deleteListener);
            }
            this.cache.statusListener = this.statusCallback;

            // Registered before the load starts, so the LOADED result for this name finds this
            // same map through getCache.
            AudioCacheService.registerCache(cacheFile, this.cache);

            // No registered cache for this file, start the load...
            this.startLoad(cacheFile);

        } else {

            // Switch to the registered cache:
            cache.deleteListener = deleteListener;
            // The registered map may still carry listeners from an earlier instance, so both are
            // rebound to this service.
            cache.statusListener = statusCallback;

            // If this operation supports merging old downloads into the new cache then do so:
            if (mergeOldIntoCache == true && this.cache != null && cache != this.cache) {
                // Entries of the outgoing map are copied into the incoming one before the switch,
                // so downloads tracked under no file name are not lost.
                cache.mergeFrom(this.cache);
            }

            this.cache = cache;

        }


        // Update the name of the current file:
        this.currentCacheFile = cacheFile;
    }

    //
    // Switch cache to provided file:
    ///
    ///
    public final void switchCache(String cacheFile) {

        // If we were passed an empty filename then do nothing:
        if (cacheFile.length() > 0) {

            if (this.cache != null) {
                if (cacheFile.equals(this.currentCacheFile) == true) {
                    return;
                }

                // First save the old cache:
                if (this.currentCacheFile != null && this.currentCacheFile.length() > 0) {
                    // Register the current cache under its file name before saving:
                    AudioCacheService.registerCache(this.currentCacheFile, this.cache);
                    // Save only this cache file:
                    this.saveCache(this.currentCacheFile);
                } else {
                    // No current file name set yet, just load the new file into the current cache:
                    this.setCurrentCache(cacheFile, true);
                    // With no current name, the in-memory map is kept and merged into whatever is
                    // registered for the new name.
                    return;
                }
            }

            // Try to get the new cache from the registered caches list:
            this.setCurrentCache(cacheFile, false);
        }
    }

    //
    // Returns true if the cache has been modified since it was last saved:
    ///
    ///
    private boolean hasPendingSave() {

        // lastAccessTime is bumped by every status change and load, and lastSavedTime only by a
        // matching SAVED result. Equal times count as unchanged.
        return (this.lastAccessTime > this.lastSavedTime);
    }


    private void addQueued(String fromUrl) {

        // Lazy instantiate the set if it is not instantiated already:
        if (this.queuedUrls == null) {
            // Null is used to mean "no queued URLs". removeQueued restores that state when the set
            // empties, and isQueued treats null as empty.
            this.queuedUrls = new ArraySet<>();
        }

        // Add the url to the collection:
        this.queuedUrls.add(fromUrl);
    }

    private void removeQueued(String fromUrl) {

        if (this.queuedUrls != null) {
            this.queuedUrls.remove(fromUrl);

            // Drop the set once it is empty:
            if (this.queuedUrls.isEmpty()) {
                this.queuedUrls = null;
            }
        }
    }

    final boolean isQueued(String fromUrl) {

        if (queuedUrls != null) {
            if (fromUrl != null) {
                return queuedUrls.contains(fromUrl);
            }
        }
        return false;
    }

    //
    // Push a download:
    ///
    ///
    public final boolean startDownload(String fromUrl) {

        return this.downloadFile(fromUrl, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {

        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    //
    // Start a download of the provided url, or report it as already cached. Returns false if
    // nothing could be started:
    ///
    ///
    public final boolean downloadFile(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A URL already in flight is reported as started, without adding another notification
        // count.
        if (this.isQueued(fromUrl) == true) {
            // Don't change what is already in progress:
            return true;
        }

        // The service goes foreground before any checks, so the startForeground call is made
        // promptly even when the call later returns without a download.
        this.showForeground(getNotificationBuilder().setContentText("").build());

        // We need the cache instantiated:
        if (this.cache != null) {

            // We need a valid URL to do anything useful:
            if (fromUrl != null && fromUrl.length() > 0) {

                // If this file is already in the cache, it has a valid path and the file exists
                // then we are done:
                if (overwrite == false && this.cache.isCached(fromUrl) == true) {

                    // Get the destination and see if it exists:
                    String downloadedFile = this.cache.getFilePath(fromUrl);
                    // The cache entry alone is not enough. The file must still exist on disk, or
                    // the URL is downloaded again.
                    File f = new File(downloadedFile);
                    if (f.exists() == true) {
                        this.cache.setStatus(fromUrl, CacheStatus.READY);

                        this.broadcastAlreadyCached(fromUrl, downloadedFile);
                        this.finishDownload();
                        return true;
                    }
                }

                // Ensure the we can actually write to the cache:
                boolean storagePresent = StorageUtils.isExternalStorageWritable();
                if (storagePresent == true) {

                    // The QUEUED status lets cancelDownload act on the URL before the downloader
                    // reports DOWNLOADING.
                    this.cache.setStatus(fromUrl, CacheStatus.QUEUED);

                    // Ensure the directory exists:
                    File cacheDir = new File(this.cache.getDirectory());
                    // The return value is ignored. If the directory cannot be created, the failure
                    // shows up later as a downloader error.
                    cacheDir.mkdirs();

                    // This is a new url or forced action, create the appropriate path:
                    String toPath = this.cache.createPath(fromUrl);
                    // A fresh path is stored before the intent is built, so TO_PATH below reads
                    // the new path instead of any earlier one.
                    this.cache.setPath(fromUrl, toPath);

                    // And start the download...
                    Intent downloaderIntent = new Intent(this, FileDownloader.class);

                            // final URL:
                    downloaderIntent.putExtra("com.ralronia.alkahefeslam1.extra.FROM_URI", fromUrl);

                            // The path where we save the file:
                    downloaderIntent.putExtra("com.ralronia.alkahefeslam1.extra.TO_PATH", this.cache.getFilePath(fromUrl));

                            // The Accept header for the request:
                    downloaderIntent.putExtra("com.ralronia.alkahefeslam1.extra.ACCEPT_HEADER", "audio/*");

                            // Whether to play the file once downloaded:
                    downloaderIntent.putExtra("com.ralronia.alkahefeslam1.extra.AUTOPLAY", autoplay);

                            // Identify the cache that this download belongs to:
                    downloaderIntent.putExtra("com.ralronia.alkahefeslam1.extra.AUDIO_CACHE_FILENAME", this.currentCacheFile);

                            // Our timestamp:
                    downloaderIntent.putExtra("com.ralronia.alkahefeslam1.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        downloaderIntent.putExtra("com.ralronia.alkahefeslam1.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                            // Don't overwrite existing files:
                    downloaderIntent.putExtra("com.ralronia.alkahefeslam1.extra.OVERWRITE", false);

                            // Responses of these types are not downloaded:
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.ralronia.alkahefeslam1.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    startService(downloaderIntent);


                    // Marked queued only after the service start is requested, so a false return
                    // never leaves a URL stuck as queued.
                    this.addQueued(fromUrl);

                    return true;
                }
            }
        }

        this.finishDownload();
        return false;
    }

    //
    // Cancel any queued or active download operation for the passed URL:
    ///
    ///
    public final void cancelDownload(String fileUrl) {

        // Must have a cache and some data:
        if (this.cache != null && fileUrl != null && fileUrl.length() > 0) {

            // Is the url in a cancelable state?
            CacheStatus status = this.cache.getStatus(fileUrl);
            // Only QUEUED and DOWNLOADING entries are sent to the downloader. Finished, failed or
            // unknown URLs are ignored.
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {

                Intent cancelIntent = new Intent("com.ralronia.alkahefeslam1.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

                // We need to identify the url to cancel:
                cancelIntent.putExtra("com.ralronia.alkahefeslam1.extra.FROM_URI", fileUrl);

                // Our timestamp:
                cancelIntent.putExtra("com.ralronia.alkahefeslam1.extra.TIMESTAMP", System.currentTimeMillis());

                // Identify the cache that this download belongs to:
                cancelIntent.putExtra("com.ralronia.alkahefeslam1.extra.AUDIO_CACHE_FILENAME", this.currentCacheFile);

                // And send it to the downloader:
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the URL is cached and storage is writable, even if the path is empty.
     * The actual file deletion runs asynchronously, and its outcome is reported by broadcast.
     */
    public final boolean deleteCachedFile(String fileUrl) {

        // Check preconditions:
        if (this.cache != null && fileUrl != null && fileUrl.length() > 0) {

            if (StorageUtils.isExternalStorageWritable() == true) {

                if (this.cache.isCached(fileUrl) == true) {

                    final String path = this.cache.getFilePath(fileUrl);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);

                        if (f.exists() == true) {

                            FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {

                                    if (result == true) {
                                        // The keep flag is cleared so the entry is not restored as
                                        // a download when the cache is next loaded. The READY
                                        // status marks the entry as no longer downloaded.
                                        AudioCacheService.this.cache.setKeepFlag(fileUrl, false);

                                        AudioCacheService.this.cache.setStatus(fileUrl, CacheStatus.READY);
                                        AudioCacheService.this.broadcastDeleted(fileUrl, path);
                                    } else {
                                        AudioCacheService.this.broadcastError(fileUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                            delTask.execute(path);

                        } else {
                            // The file is already gone, so only the cache entry is reset and no
                            // DELETED broadcast is sent.
                            this.cache.setKeepFlag(fileUrl, false);
                            this.cache.setStatus(fileUrl, CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    public final String getCacheDirectory() {

        if (this.cache != null) {
            return this.cache.getDirectory();
        }

        return "";
    }


    public final CacheItem getItem(String fileUrl) {

        if (this.cache != null) {
            return this.cache.getItem(fileUrl);
        }

        return CacheItem.empty();
    }


    public final boolean isTracked(String fileUrl) {

        if (this.cache != null) {
            return this.cache.isTracked(fileUrl);
        }

        return false;
    }


    public final boolean isCached(String fileUrl) {

        if (this.cache != null) {
            return this.cache.isCached(fileUrl);
        }

        return false;
    }


    public final void setKeepFlag(String fileUrl, boolean f) {

        if (this.cache != null) {

            this.cache.setKeepFlag(fileUrl, f);
        }
    }


    public final void setProgress(String fileUrl, int progress) {

        if (this.cache != null) {
            this.cache.setProgress(fileUrl, progress);
        }
    }


    public final void setStatus(String fileUrl, CacheStatus status) {

        if (this.cache != null) {
            this.cache.setStatus(fileUrl, status);
        }
    }

    public final void setProgressStatus(String fileUrl, int progress, CacheStatus status) {

        if (this.cache != null) {
            this.cache.setProgressStatus(fileUrl, progress, status);
        }
    }


    public final String getFilePath(String fileUrl) {

        if (this.cache != null) {
            return (this.cache.getFilePath(fileUrl));
        }

        return "";
    }


    public final String getDownloadPath(String fileUrl) {

        if (this.cache != null) {
            return (this.cache.getDownloadPath(fileUrl));
        }

        return "";
    }


    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The cache file name passed through the downloader tells which cache the event belongs to:
            String audioCacheFilename = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.AUDIO_CACHE_FILENAME");
            // True only when the event names the same cache file as the current one. Events for
            // other files are still handled if the live map tracks the URL.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentCacheFile);
            if ("com.ralronia.alkahefeslam1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Notification of a download starting...
                //
                // Update the status of the item, the ui can update as it wants:

                // Get the url of the file that is now downloading:
                String downloadUrl = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    // Only check the cache if this is not the current cache file:
                    if (isCurrent || cache.isTracked(downloadUrl)) {

                        // Get the path where the file is being downloaded to...
                        String downloadPath = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.TO_PATH");

                        // Display that we are downloading now to the proposed path:
                        AudioCacheService.this.cache.setStatus(downloadUrl, CacheStatus.DOWNLOADING);

                        // Track the download as in progress:
                        addQueued(downloadUrl);

                        // Broadcast that we are downloading the file:
                        AudioCacheService.this.broadcastDownloading(downloadUrl, downloadPath);
                    }
                }

            } else if ("com.ralronia.alkahefeslam1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Notification of a download completing:

                // Get the url of the file that completed:
                String downloadUrl = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (isCurrent || cache.isTracked(downloadUrl)) {

                        // Get the path where the file is downloaded to...
                        String downloadPath = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.TO_PATH");

                        // Update its status within the cache so that we don't try to download it again and
                        // so that we can try to restore the cache later:
                        cache.setKeepFlag(downloadUrl, true);

                        // The keep flag is set before the status change, because the status change
                        // triggers listeners and bumps lastAccessTime, and the next save should
                        // already record the entry as kept.
                        cache.setStatus(downloadUrl, CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.ralronia.alkahefeslam1.extra.AUTOPLAY", false) == true) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ralronia.alkahefeslam1.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Only finish the download if it belongs to the current cache or was queued here:
                        boolean ok = isCurrent || isQueued(downloadUrl);

                        // Ok, we no longer need this to be tracked as a download in progress:
                        removeQueued(downloadUrl);

                        // Broadcast that the file was downloaded:
                        AudioCacheService.this.broadcastDownloaded(downloadUrl, downloadPath);

                        if (ok == true) {
                            finishDownload();
                        }
                    }
                    // For downloads that are not the current cache file:
                    if (!isCurrent) {
                        // Record the download in the cache file it belongs to:
                        String downloadPath = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.TO_PATH");
                        // Paths must be valid:
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && downloadUrl != null && !downloadUrl.isEmpty() && downloadPath != null && !downloadPath.isEmpty()) {

                            Intent updaterIntent = new Intent("com.ralronia.alkahefeslam1.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader extras, including AUTOPLAY and its pending
                                // intent, are copied through so the updater result can trigger
                                // playback.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            // The cache file to update:
                            updaterIntent.putExtra("com.ralronia.alkahefeslam1.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);

                            updaterIntent.putExtra("com.ralronia.alkahefeslam1.extra.KEY", downloadUrl);
                            updaterIntent.putExtra("com.ralronia.alkahefeslam1.extra.PATH", downloadPath);

                            // And start the update:
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.ralronia.alkahefeslam1.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Notification of the progress of a download:
                //
                // Update the progress in the notification.

                // Get the url of the file that is now downloading:
                String downloadUrl = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (isCurrent || cache.isTracked(downloadUrl)) {

                        long progress_bytes = intent.getLongExtra("com.ralronia.alkahefeslam1.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.ralronia.alkahefeslam1.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.TO_PATH");
                        String fileName = "";
                        if (filePath != null) {
                            // The last path segment becomes the notification text. For example,
                            // "/data/audio/1.mp3" gives "1.mp3", and a path without separators is
                            // used as it is.
                            int sep = filePath.lastIndexOf('/');
                            if (sep < 0) {
                                sep = filePath.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                fileName = filePath.substring(sep + 1);
                            } else {
                                fileName = filePath;
                            }
                        }
                        // Byte counts are cast to int for the progress bar. Values of 2^31 bytes
                        // (2 GiB) or more wrap around.
                        Notification n = getNotificationBuilder().setContentText(fileName).setProgress((int) total_bytes, (int) progress_bytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }

            } else if ("com.ralronia.alkahefeslam1.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Notification that a download was cancelled:
                // Get the url of the file that was cancelled:
                String downloadUrl = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {

                    if (isCurrent || cache.isTracked(downloadUrl)) {
                        // Update the status of the item based on cancellation in the cache:
                        cache.setStatus(downloadUrl, CacheStatus.CANCELLED);

                        // The count is only lowered for downloads started through this service's
                        // current cache, so it is not decremented for unrelated downloads.
                        if (isCurrent || isQueued(downloadUrl)) {
                            // Ok, we no longer need this url to be tracked as a download in progress:
                            removeQueued(downloadUrl);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.ralronia.alkahefeslam1.FileDownloader.broadcast.ERROR".equals(action)) {

                // Notification of an error during a download:
                // Get the url of the file that errored:
                String downloadUrl = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (isCurrent || cache.isTracked(downloadUrl)) {

                        // Update the status based on error in the cache:
                        cache.setStatus(downloadUrl, CacheStatus.ERROR);

                        // Read the message if present and forward it:
                        String message = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            AudioCacheService.this.broadcastError(downloadUrl, message);

                        } else {

                            // Generic error message for when none is otherwise available:
                            AudioCacheService.this.broadcastGenericError();
                        }

                        if (isCurrent || isQueued(downloadUrl)) {
                            // Ok, we no longer need this url to be tracked as a download in progress:
                            removeQueued(downloadUrl);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Called once for each finished, cancelled or failed download. The count is clamped at zero so
     * extra calls cannot drive it negative.
     */
    private void finishDownload() {

        this.activeDownloadCount--;
        if (this.activeDownloadCount <= 0) {
            this.activeDownloadCount = 0;

            // No downloads left: save any changes and remove the ongoing notification:
            this.saveIfChanged();
            stopForeground(true);
        }
    }


    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ralronia.alkahefeslam1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // AudioCacheSaver saved the cache...
                //
                // - Notify interested entities as necessary.

                // The filename of the file that was saved:
                String filename = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FILENAME");

                // Results for a name other than the last requested save are ignored, including
                // results of an earlier save that was superseded.
                if (filename != null && filename.equals(savingFileName) == true) {

                    // Changes made while the save was in flight may be missing from the file, so
                    // only those before its start count as saved:
                    lastSavedTime = saveStartTime;

                    // Forward the notification:
                    Intent forwardIntent = new Intent();

                    // Set the action:
                    forwardIntent.setAction("com.ralronia.alkahefeslam1.AudioCache.broadcast.SAVED");

                    // Set the category:
                    forwardIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // File name:
                    forwardIntent.putExtra("com.ralronia.alkahefeslam1.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(forwardIntent);

                    // Clear out the saving file name for this save operation:
                    savingFileName = "";

                    // Check for pending loads:
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // A load deferred until the save finished is started only now, so it
                        // cannot read the file while the save is still writing it.
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }

            } else if ("com.ralronia.alkahefeslam1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // AudioCacheSaver cancelled the save operation...
                //
                // - Notify interested entities as necessary.

                // The filename of the file that was cancelled:
                String filename = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName) == true) {

                    // Forward the notification:
                    broadcastCancelled(filename);

                    // Clear out the saving file name for this save operation:
                    savingFileName = "";

                    // Check for pending loads:
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }

            } else if ("com.ralronia.alkahefeslam1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // AudioCacheSaver encountered an error...
                //
                // Pass the error up to the activity in order to make it so it knows of this
                // error:

                // The filename of the file that failed:
                String filename = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName) == true) {

                    // Forward the notification:
                    broadcastGenericError();

                    // Clear out the saving file name for this save operation:
                    savingFileName = "";

                    // Check for pending loads:
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }


    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ralronia.alkahefeslam1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // AudioCacheLoader loaded the cache...
                //
                // - Notify interested entities as necessary.

                // The filename of the file that was loaded:
                String filename = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    // A merge load folds a side file into the current map. The file is then
                    // deleted, marked not found and dropped from the registry.
                    if (intent.getBooleanExtra("com.ralronia.alkahefeslam1.extra.MERGE_AND_DELETE", false)) {
                        if (filename.length() > 0 && !filename.equals(currentCacheFile)) {
                            AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
                            // If no map was registered under the merged file's name, nothing is
                            // merged, and the file is left on disk and not marked.
                            if (loadedCache != null) {
                                // Merge the current cache into the loaded one and switch to it:
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = statusCallback;
                                    if (loadedCache != cache && cache != null) {
                                        loadedCache.mergeFrom(cache);
                                    }
                                    cache = loadedCache;
                                    // Re-register current cache:
                                    AudioCacheService.registerCache(currentCacheFile, cache);
                                }
                                // Delete the file after merging:
                                File tmp = getFileStreamPath(filename);
                                String path = tmp.getAbsolutePath();
                                if (tmp.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                // Bumping lastAccessTime marks the merge as unsaved, so
                                // hasPendingSave triggers the next save.
                                lastAccessTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                return;
                            }
                        }
                    } else if (filename.equals(currentCacheFile)) {
                        // The loader has filled the registered map for this name. setCurrentCache
                        // finds it and merges the in-memory map into it.
                        AudioCacheService.this.setCurrentCache(filename, true);
                        if (filename.equals(pendingLoadFile) == true) {
                            pendingLoadFile = "";
                        }
                        lastAccessTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }

            } else if ("com.ralronia.alkahefeslam1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // AudioCacheLoader cancelled the load operation...
                //
                // - Notify interested entities as necessary.

                // The filename of the file that was cancelled:
                String filename = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName) == true) {

                    // Forward the notification:
                    broadcastCancelled(filename);

                    // Clear out the loading file name for this operation:
                    loadingFileName = "";
                }

            } else if ("com.ralronia.alkahefeslam1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // AudioCacheLoader reports the file was not found...
                //
                // - Notify interested entities as necessary.

                // The filename we tried to load:
                String filename = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FILENAME");

                if (intent.getBooleanExtra("com.ralronia.alkahefeslam1.extra.MERGE_AND_DELETE", false)) {
                    // Merge loads are only marked, so the file is not tried again. No error is
                    // broadcast, because the file is optional.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName) == true) {
                        // Forward the error notification:
                        AudioCacheService.this.broadcastGenericError();

                        // Clear out the loading file name for this operation:
                        loadingFileName = "";
                    }
                }

            } else if ("com.ralronia.alkahefeslam1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // AudioCacheLoader encountered an error...
                //
                // Pass the error up to the activity in order to make it so it knows of this
                // error:

                // The filename that caused the error:
                String filename = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.FILENAME");

                // Errors from merge loads are silent and leave the file unmarked, so a later
                // loadAndMerge can try it again.
                if (!intent.getBooleanExtra("com.ralronia.alkahefeslam1.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName) == true) {

                        // Forward the error notification:
                        AudioCacheService.this.broadcastGenericError();

                        // Clear out the loading file name for this operation:
                        loadingFileName = "";
                    }
                }
            }
        }
    }


    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ralronia.alkahefeslam1.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // AudioCacheUpdater updated the cache file...
                //
                // - Notify interested entities as necessary.

                // The url of the item that was updated:
                String url = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.KEY");

                if (url != null && url.length() > 0) {
                    // The updated path:
                    String path = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.PATH");

                    // Check for autoplay and if necessary send the intent:
                    if (intent.getBooleanExtra("com.ralronia.alkahefeslam1.extra.AUTOPLAY", false) == true) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.ralronia.alkahefeslam1.extra.AUTOPLAY_INTENT");

                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only updates for downloads queued by this instance lower the download count.
                    // Others are just forwarded.
                    if (isQueued(url)) {
                        // Ok, we no longer need this url to be tracked as a download in progress:
                        removeQueued(url);
                        // Send broadcasts:
                        AudioCacheService.this.broadcastDownloaded(url, path);
                        // Update the foreground state:
                        finishDownload();
                    } else {
                        // Send broadcasts:
                        AudioCacheService.this.broadcastDownloaded(url, path);
                    }
                }

            } else if ("com.ralronia.alkahefeslam1.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // AudioCacheUpdater cancelled the update operation...

                // The url of the item that was cancelled:
                String url = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isQueued(url)) {
                        // Ok, we no longer need this url to be tracked as a download in progress:
                        removeQueued(url);
                        // Update the foreground state:
                        finishDownload();
                    }
                }

            } else if ("com.ralronia.alkahefeslam1.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // AudioCacheUpdater encountered an error...

                // The url that caused the error:
                String url = intent.getStringExtra("com.ralronia.alkahefeslam1.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isQueued(url)) {
                        // Ok, we no longer need this url to be tracked as a download in progress:
                        removeQueued(url);
                        // Update the foreground state:
                        finishDownload();
                    }
                }
            }
        }
    }


    //
    // Results of file deletions done by the cache:
    ///
    ///
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleteResult(String url, String path, boolean result) {

            if (result == true) {
                AudioCacheService.this.broadcastDeleted(url, path);

            } else {
                String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);

                AudioCacheService.this.broadcastError(url, msg);
            }
        }
    };

    /**
     * Declared after deleteListener so that the listener field is already set when this
     * initializer runs. statusCallback is attached later, in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxSize(), deleteListener);


    //
    // Status updates from the cache:
    ///
    ///
    private AudioCacheControl.StatusListener statusCallback = new AudioCacheControl.StatusListener() {

        @Override
        public void onStatusChanged(String fileUrl, CacheStatus status) {

            // Update the last access time to now:
            lastAccessTime = System.currentTimeMillis();

            // Broadcast to interested parties:
            Intent statusChangeIntent = new Intent();

            statusChangeIntent.setAction("com.ralronia.alkahefeslam1.AudioCache.broadcast.STATUS_CHANGE");

            // Set the category:
            statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set the expected extras:
            statusChangeIntent.putExtra("com.ralronia.alkahefeslam1.extra.STATUS", status.name());
            statusChangeIntent.putExtra("com.ralronia.alkahefeslam1.extra.FILE", fileUrl);

            localBroadcastManager.sendBroadcast(statusChangeIntent);

            // Update our named member:
            if (AudioCacheService.this.listener != null) {

                AudioCacheService.this.listener.onStatusChanged(fileUrl, status);
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true; // true = call onRebind
    }

    private void broadcastDownloading(String fromUrl, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.ralronia.alkahefeslam1.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronia.alkahefeslam1.extra.FROM_URI", fromUrl);
        intent.putExtra("com.ralronia.alkahefeslam1.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.ralronia.alkahefeslam1.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronia.alkahefeslam1.extra.FROM_URI", fromUrl);
        intent.putExtra("com.ralronia.alkahefeslam1.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUrl, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.ralronia.alkahefeslam1.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronia.alkahefeslam1.extra.FROM_URI", fromUrl);
        intent.putExtra("com.ralronia.alkahefeslam1.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.ralronia.alkahefeslam1.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronia.alkahefeslam1.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.ralronia.alkahefeslam1.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronia.alkahefeslam1.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.ralronia.alkahefeslam1.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronia.alkahefeslam1.extra.FROM_URI", fromUrl);
        intent.putExtra("com.ralronia.alkahefeslam1.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.ralronia.alkahefeslam1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // No file to report:
        intent.putExtra("com.ralronia.alkahefeslam1.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastError(String fileUrl, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ralronia.alkahefeslam1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The message for the event:
        intent.putExtra("com.ralronia.alkahefeslam1.extra.ERROR_MESSAGE", message);

        // The file that failed:
        intent.putExtra("com.ralronia.alkahefeslam1.extra.FILE", fileUrl);

        localBroadcastManager.sendBroadcast(intent);
    }

    static int getMaxSize() {
        return 1024;
    }

    @Override
    public void onDestroy() {

        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;

            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;

            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Save the cache if it changed since the last save:
        this.saveIfChanged();

        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        // The static registered caches are left in place, without this service's listeners:
        if (caches != null) {
            for (AudioCacheMap registered : caches.values()) {
                if (registered.statusListener == this.statusCallback) {
                    registered.statusListener = null;
                }
                if (registered.deleteListener == this.deleteListener) {
                    registered.deleteListener = null;
                }
            }
        }

        this.cache = null;

        super.onDestroy();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Tell the base class to do its thing:
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
