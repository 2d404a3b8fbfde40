package com.ralronia.alkahefeslam1;

/** A track a player screen opens: its name and where it is, a file path or a URL. */
public class AudioItem {

    public final String name;
    /**
     * A path with no scheme, or with file:, is read as local by ItemParser. Anything else is
     * treated as remote.
     */
    public final String path;

    public AudioItem(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
