/*
 * Holds a track's title, artist, album and genre as final values. The constructor checks none of
 * them for null.
 */
package com.ralronia.alkahefeslam1;

/** A track's tags. */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
