package com.ralronia.alkahefeslam1;

/** What parsing a track gives a player screen. */
public class ParsedItem {

    /** In milliseconds. */
    public final long duration;

    /**
     * PlayerActivity shows this duration only when it is zero or more.
     */
    public ParsedItem(long duration) {
        this.duration = duration;
    }
}
