package com.ralronia.alkahefeslam1;

/**
 * Posted by ItemParser instead of a tag read when the track is not a local file.
 */
final class Audioplayer_1607970368_09c023a7bcShowTrackDialogTask implements Runnable {
    final Audioplayer_1607970368_09c023a7bc owner;
    final AudioItem track;

    Audioplayer_1607970368_09c023a7bcShowTrackDialogTask(Audioplayer_1607970368_09c023a7bc owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        // Like the listener version, this runs refreshControls once the fields are filled and the
        // ready flag is set, but always leaves the title, artist and album empty.
        owner.removeDialog(3);
        // Clearing the ready flag first keeps loadedTitle at null while the fields are refilled.
        Audioplayer_1607970368_09c023a7bc.resetState(owner);
        owner.trackUri = track.path;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackComment = "";
        owner.trackName = track.name;
        Audioplayer_1607970368_09c023a7bc.updateTrackInfo(owner);
        owner.trackInfoReady = true;
        Audioplayer_1607970368_09c023a7bc.refreshControls(owner);
        owner.showDialog(2);
    }
}
