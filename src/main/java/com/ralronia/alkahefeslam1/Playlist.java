/*
 * Holds a playlist's descriptive fields and its tracks, builds one from parallel arrays, and saves
 * or loads it as a binary file in the app's private files folder. PlaylistBuilder copies its
 * public fields and the entries given to setEntries into a new Playlist on build, checking a
 * cancel flag between tracks. PlaylistFile.write stores a timestamp, the fields and the tracks in
 * a fixed order that read must mirror value for value. Both move loadState through READING or
 * WRITING to DONE or FAILED, and finish never overwrites a CANCELLED state. Strings carry a
 * presence flag, so nulls survive the round trip.
 */
package com.ralronia.alkahefeslam1;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A playlist: what it is, the resources it was expanded from, and its tracks. */
public class Playlist {

    /**
     * One entry. Its strings are empty when setEntries got arrays shorter than the file list, and
     * may be null when read back from a file.
     */
    public static class Track {
        public String file;
        public String title;
        public String description;
        public String trackType;
    }

    public String id;
    public String title;
    /**
     * These four resource ids are copied and stored as given; nothing in this file resolves them.
     */
    public int filesResId;
    public int titlesResId;
    public int descriptionsResId;
    public int trackTypesResId;
    public String url;
    public String format;
    public String artistName;
    public String extra;
    /**
     * Filled from the builder field named language.
     */
    public String languageCode;
    public String albumTitle;
    /**
     * Final, so read fills a fresh Playlist and swaps it in rather than clearing this list.
     */
    public final List<Track> tracks = new ArrayList<>();

    /** Makes a playlist from its fields and entries; cancel() stops a build that has not ended. */
    public static class PlaylistBuilder {
        /**
         * Copied into the playlist by build, so set them first; reassigning one afterwards does
         * not reach a playlist already built.
         */
        public String title;
        public int filesResId;
        public int titlesResId;
        public int descriptionsResId;
        public int trackTypesResId;
        public String url;
        public String format;
        public String artistName;
        public String extra;
        public String language;
        public String albumTitle;

        private final String id;
        /**
         * The Track objects are shared with every playlist built from this builder, so editing one
         * after build changes it there too.
         */
        private final List<Track> tracks = new ArrayList<>();
        /**
         * Volatile because these flags are read or set from a thread other than the one running
         * build. started never goes back to false.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** One track per file, with the title, description and track type at the same index. */
        public PlaylistBuilder setEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A second call replaces the earlier entries instead of appending to them.
            tracks.clear();
            // The files array sets the count. With 3 files and 2 titles, the third track gets the
            // title "". Titles past the last file are dropped.
            for (int i = 0; i < files.length; i++) {
                Track track = new Track();
                track.file = files[i];
                track.title = i < titles.length ? titles[i] : "";
                track.description = i < descriptions.length ? descriptions[i] : "";
                track.trackType = i < trackTypes.length ? trackTypes[i] : "";
                tracks.add(track);
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            // Both flags are set before any work, so isQueued turns false and isRunning true as
            // soon as build is entered.
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.filesResId = filesResId;
                playlist.titlesResId = titlesResId;
                playlist.descriptionsResId = descriptionsResId;
                playlist.trackTypesResId = trackTypesResId;
                playlist.url = url;
                playlist.format = format;
                playlist.artistName = artistName;
                playlist.extra = extra;
                playlist.languageCode = language;
                playlist.albumTitle = albumTitle;
                // Cancellation is checked before each track. A cancel partway through returns null
                // and drops the half-built playlist.
                for (Track track : tracks) {
                    if (cancelled) {
                        return null;
                    }
                    playlist.tracks.add(track);
                }
                // Catches a cancel that arrives after the last track, or one made before build
                // with no tracks at all.
                return cancelled ? null : playlist;
            } finally {
                // Runs on every return, including the null ones, so isRunning is false once build
                // has left.
                running = false;
            }
        }

        /**
         * True only until build is first called, whether or not that build is later cancelled.
         */
        public boolean isQueued() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Only raises the flag. A build already past its last check still returns its playlist,
         * and nothing clears the flag again.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist in the app's files folder, with the time it was written. Setting loadState to
     * CANCELLED stops a read.
     */
    public static class PlaylistFile {

        public enum PlaylistLoadState {
            IDLE, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so the read loop sees a CANCELLED set from another thread.
         */
        public volatile PlaylistLoadState loadState = PlaylistLoadState.IDLE;
        /**
         * Milliseconds when the file was written. write sets it, and read sets it only on success.
         */
        public long timestamp;
        /**
         * Null after the no-argument constructor until a read succeeds. write dereferences it, so
         * it must be set by then.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * If already cancelled, returns without opening the file or changing anything.
         */
        public void read(Context context, String name) throws IOException {
            if (loadState == PlaylistLoadState.CANCELLED) {
                return;
            }
            loadState = PlaylistLoadState.READING;
            // A missing file makes openFileInput throw FileNotFoundException, an IOException,
            // which the catch below turns into FAILED before rethrowing it.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                // Kept in a local and committed only at the end, so a failed or cancelled read
                // leaves the earlier timestamp and playlist in place.
                long time = in.readLong();
                Playlist read = new Playlist();
                read.id = readString(in);
                read.title = readString(in);
                read.filesResId = in.readInt();
                read.titlesResId = in.readInt();
                read.descriptionsResId = in.readInt();
                read.trackTypesResId = in.readInt();
                read.url = readString(in);
                read.format = readString(in);
                read.artistName = readString(in);
                read.extra = readString(in);
                read.languageCode = readString(in);
                read.albumTitle = readString(in);
                // A count of zero or less yields no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    // A cancel between tracks returns with state CANCELLED and the earlier
                    // playlist untouched.
                    if (loadState == PlaylistLoadState.CANCELLED) {
                        return;
                    }
                    Track track = new Track();
                    track.file = readString(in);
                    track.title = readString(in);
                    track.description = readString(in);
                    track.trackType = readString(in);
                    read.tracks.add(track);
                }
                timestamp = time;
                playlist = read;
                finish(PlaylistLoadState.DONE);
            } catch (IOException e) {
                finish(PlaylistLoadState.FAILED);
                throw e;
            }
        }

        public void write(Context context, String name) throws IOException {
            // Set unconditionally, so a write replaces even a CANCELLED state.
            loadState = PlaylistLoadState.WRITING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(name, Context.MODE_PRIVATE)))) {
                // Recorded before any bytes go out, and it stays changed even if a later write
                // throws.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                out.writeInt(playlist.filesResId);
                out.writeInt(playlist.titlesResId);
                out.writeInt(playlist.descriptionsResId);
                out.writeInt(playlist.trackTypesResId);
                writeString(out, playlist.url);
                writeString(out, playlist.format);
                writeString(out, playlist.artistName);
                writeString(out, playlist.extra);
                writeString(out, playlist.languageCode);
                writeString(out, playlist.albumTitle);
                // The count goes before the tracks so read knows how many groups of four strings
                // follow.
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    writeString(out, track.file);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
            } catch (IOException e) {
                finish(PlaylistLoadState.FAILED);
                throw e;
            }
            // Reached only after the stream has closed, so DONE means the buffered bytes were
            // written out.
            finish(PlaylistLoadState.DONE);
        }

        /** The playlist read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isReading() {
            return loadState == PlaylistLoadState.READING;
        }

        public boolean isWriting() {
            return loadState == PlaylistLoadState.WRITING;
        }

        public boolean isCancelled() {
            return loadState == PlaylistLoadState.CANCELLED;
        }

        public boolean isFailed() {
            return loadState == PlaylistLoadState.FAILED;
        }

        /** Ends the running read or write, unless it was cancelled meanwhile. */
        private synchronized void finish(PlaylistLoadState state) {
            if (loadState != PlaylistLoadState.CANCELLED) {
                loadState = state;
            }
        }

        /**
         * A null is one false byte. "ab" is a true byte, a two-byte length 2, then the modified
         * UTF-8 bytes. writeUTF throws UTFDataFormatException past 65535 encoded bytes.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        /**
         * Mirrors writeString: a flag byte, then the string only when the flag is true.
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }
}
