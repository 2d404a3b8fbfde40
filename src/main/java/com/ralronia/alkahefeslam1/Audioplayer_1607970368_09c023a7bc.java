/*
 * A PlayerActivity variant that supplies its own load listener, track-info listener, fallback task
 * and error task, and stores the track fields they fill. The static helpers let those separate
 * classes clear the fields and trigger the dialog and control refreshes. trackInfoText formats the
 * fields with the artist label in the fourth slot. loadedTitle offers the title only once
 * trackInfoReady is set.
 */
package com.ralronia.alkahefeslam1;

/** A player screen whose track info lists the artist; its handlers call it by these names. */
public class Audioplayer_1607970368_09c023a7bc extends PlayerActivity {

    /**
     * Set by the load listener only for codes -3 and -1, and returned by errorText; it stays null
     * until then.
     */
    String loadErrorMessage;
    String trackUri = "";
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackComment = "";
    String trackName = "";
    /**
     * resetState clears this. The track-info listener and dialog task set it only after filling
     * the fields, so loadedTitle gives null in between.
     */
    boolean trackInfoReady;

    static void applyParsedItem(Audioplayer_1607970368_09c023a7bc owner, AudioItem track, ParsedItem parsed) {
        owner.applyParsed(parsed);
    }

    /**
     * Clears every field that trackInfoText and loadedTitle read, so no value from a previous
     * track survives a new fill.
     */
    static void resetState(Audioplayer_1607970368_09c023a7bc owner) {
        owner.trackUri = "";
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackComment = "";
        owner.trackName = "";
        owner.trackInfoReady = false;
    }

    static void updateTrackInfo(Audioplayer_1607970368_09c023a7bc owner) {
        owner.updateInfoDialog();
    }

    static void refreshControls(Audioplayer_1607970368_09c023a7bc owner) {
        owner.refresh();
    }

    @Override
    ItemParser.LoadListener loadListener() {
        return new Audioplayer_1607970368_09c023a7bcItemLoadListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener() {
        return new Audioplayer_1607970368_09c023a7bcTrackInfoListener(this, item);
    }

    @Override
    Runnable fallbackTask() {
        return new Audioplayer_1607970368_09c023a7bcShowTrackDialogTask(this, item);
    }

    @Override
    Runnable errorTask() {
        return new Audioplayer_1607970368_09c023a7bcTrackInfoErrorTask(this);
    }

    @Override
    String trackInfoText() {
        return getString(R.string.track_info_details, trackName, trackTitle, getString(R.string.artist), trackArtist,
                trackAlbum, trackComment, trackUri);
    }

    @Override
    String loadedTitle() {
        // null until the fields are ready, even when trackTitle already holds a value.
        return trackInfoReady ? trackTitle : null;
    }

    @Override
    String errorText() {
        return loadErrorMessage;
    }
}
