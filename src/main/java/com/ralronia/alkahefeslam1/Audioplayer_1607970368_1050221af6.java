/*
 * A PlayerActivity variant whose handlers, each given this activity and most of them its item,
 * fill the track fields kept here. trackInfoText puts the genre label and value in the fourth and
 * fifth slots, where the other player screen puts the artist. loadedTitle offers the title only
 * after infoLoaded is set.
 */
package com.ralronia.alkahefeslam1;

/** The launcher's player screen; its track info lists the genre. */
public class Audioplayer_1607970368_1050221af6 extends PlayerActivity {

    /**
     * Returned by errorText; null until a handler sets it.
     */
    String errorMessage;
    String itemName = "";
    String itemPath = "";
    String trackTitle = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    /**
     * Cleared by resetState; while it is false, loadedTitle returns null whatever trackTitle
     * holds.
     */
    boolean infoLoaded;

    static void applyParsedItem(Audioplayer_1607970368_1050221af6 owner, AudioItem item, ParsedItem parsed) {
        owner.applyParsed(parsed);
    }

    /**
     * Clears every field that trackInfoText and loadedTitle read, so a new fill starts from empty
     * strings.
     */
    static void resetState(Audioplayer_1607970368_1050221af6 owner) {
        owner.itemName = "";
        owner.itemPath = "";
        owner.trackTitle = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.infoLoaded = false;
    }

    static void refreshControls(Audioplayer_1607970368_1050221af6 owner) {
        owner.refresh();
    }

    static void updateTrackInfo(Audioplayer_1607970368_1050221af6 owner) {
        owner.updateInfoDialog();
    }

    @Override
    ItemParser.LoadListener loadListener() {
        return new Audioplayer_1607970368_1050221af6ItemLoadListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener() {
        return new Audioplayer_1607970368_1050221af6TrackInfoListener(this, item);
    }

    @Override
    Runnable fallbackTask() {
        return new Audioplayer_1607970368_1050221af6ShowTrackDialogTask(this, item);
    }

    @Override
    Runnable errorTask() {
        return new Audioplayer_1607970368_1050221af6TrackInfoErrorTask(this);
    }

    @Override
    String trackInfoText() {
        // Slot order is name, title, label, genre, album, comment, path; itemPath comes last.
        return getString(R.string.track_info_details, itemName, trackTitle, getString(R.string.genre), trackGenre,
                trackAlbum, trackComment, itemPath);
    }

    @Override
    String loadedTitle() {
        // null until infoLoaded is set, even when trackTitle already holds a value.
        return infoLoaded ? trackTitle : null;
    }

    @Override
    String errorText() {
        return errorMessage;
    }
}
