package com.ralronia.alkahefeslam1;

/** Receives a track's info, or null when the track has none. */
public interface TrackInfoListener {
    /**
     * info is null when the track has none, so implementations must check before use.
     */
    void onTrackInfo(TrackInfo info);
}
