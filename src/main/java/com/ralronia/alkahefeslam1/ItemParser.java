package com.ralronia.alkahefeslam1;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads tracks with the media framework for the player screens, each on a worker thread, with the
 * result posted to the UI thread.
 */
final class ItemParser {

    interface LoadListener {
        void onParsed(ParsedItem item);

        /** code -1: the track can't be read; -3: it holds no audio. */
        void onError(String message, int code);
    }

    /** What a read makes of an opened track: the result to post to the UI thread. */
    private interface Reader {
        Runnable read(MediaMetadataRetriever retriever);
    }

    /**
     * Bound to the main looper: every listener call and task runs on the UI thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private ItemParser() {
    }

    /** Reads the track's duration for the listener, then runs after on the UI thread. */
    static void parse(final Context context, final AudioItem item, final LoadListener listener, final Runnable after) {
        // after runs exactly once per parse, after onParsed or onError.
        read(item.path, retriever -> {
            // Only "yes" counts. A missing value also gives error -3.
            if (!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                return () -> {
                    listener.onError(context.getString(R.string.no_audio, item.name), -3);
                    after.run();
                };
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Duration is in milliseconds, and 0 when missing. A non-numeric value throws
            // NumberFormatException, a RuntimeException, so the -1 error is posted instead.
            ParsedItem parsed = new ParsedItem(duration != null ? Long.parseLong(duration) : 0);
            return () -> {
                listener.onParsed(parsed);
                after.run();
            };
        }, () -> {
            listener.onError(context.getString(R.string.unable_to_read_track, item.name), -1);
            after.run();
        });
    }

    /**
     * Reads the track's tags for the listener. A track that is not a local file gets the fallback,
     * and a read that throws gets the error task.
     */
    static void readTrackInfo(final AudioItem item, final TrackInfoListener listener, final Runnable fallback,
                              final Runnable error) {
        // A remote track never reaches the retriever here. The fallback is posted, not run, so it
        // runs later on the UI thread even when this is called there.
        if (!isLocal(item.path)) {
            UI.post(fallback);
            return;
        }
        read(item.path, retriever -> {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Null only when all four tags are missing. If any one is present, the rest become "".
            TrackInfo info = title == null && artist == null && album == null && genre == null ? null
                    : new TrackInfo(orEmpty(title), orEmpty(artist), orEmpty(album), orEmpty(genre));
            return () -> listener.onTrackInfo(info);
        }, error);
    }

    /**
     * Opens the track on a worker thread and posts to the UI thread what reader makes of it, or
     * failed when opening or reading it throws.
     */
    private static void read(final String path, final Reader reader,
                             final Runnable failed) {
        // One new thread per call, with no limit on how many run at once.
        new Thread(() -> {
            Runnable result;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                open(retriever, path);
                result = reader.read(retriever);
            } catch (RuntimeException e) {
                result = failed;
            } finally {
                // Released before the result is posted, so a reader must extract everything inside
                // read. The posted Runnable must not use the retriever.
                release(retriever);
            }
            UI.post(result);
        }).start();
    }

    private static boolean isLocal(String path) {
        String scheme = Uri.parse(path).getScheme();
        return scheme == null || "file".equals(scheme);
    }

    private static void open(MediaMetadataRetriever retriever, String path) {
        if (isLocal(path)) {
            retriever.setDataSource(path);
        } else {
            // An empty header map with the network overload, used for any non-local path.
            retriever.setDataSource(path, new HashMap<String, String>());
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }
}
