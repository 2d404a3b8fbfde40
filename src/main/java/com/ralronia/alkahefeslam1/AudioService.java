package com.ralronia.alkahefeslam1;

/**
 * What the audio service is told of playlists by the PlaylistManagers: the latest one loaded and
 * the original one that was expanded.
 */
public final class AudioService {

    /**
     * Volatile because they are written and read on different threads without locking. Each holds
     * only the latest value set.
     */
    static volatile Playlist latestPlaylist;
    static volatile Playlist originalPlaylist;

    private AudioService() {
    }

    static void notifyPlaylistLoaded(Playlist playlist) {
        latestPlaylist = playlist;
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
        originalPlaylist = playlist;
    }
}
