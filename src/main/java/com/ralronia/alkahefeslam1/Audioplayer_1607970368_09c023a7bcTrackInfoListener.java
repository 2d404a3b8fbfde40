/*
 * Fills the activity's track fields from the tags read for its track, then refreshes the activity
 * and shows dialog 2.
 */
package com.ralronia.alkahefeslam1;

final class Audioplayer_1607970368_09c023a7bcTrackInfoListener implements TrackInfoListener {
    final Audioplayer_1607970368_09c023a7bc owner;
    final AudioItem track;

    Audioplayer_1607970368_09c023a7bcTrackInfoListener(Audioplayer_1607970368_09c023a7bc owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
	public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        Audioplayer_1607970368_09c023a7bc.resetState(owner);
        owner.trackUri = track.path;
        // A null TrackInfo, which ItemParser sends when no tag is found, leaves title, artist and
        // album empty.
        if (ti != null) {
            owner.trackTitle = ti.title;
            owner.trackArtist = ti.artist;
            owner.trackAlbum = ti.album;
        } else {
            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }
        owner.trackComment = "";
        owner.trackName = track.name;
        // updateTrackInfo runs before the ready flag is set, so loadedTitle still returns null
        // during it, while refreshControls sees the title.
        Audioplayer_1607970368_09c023a7bc.updateTrackInfo(owner);
        owner.trackInfoReady = true;
        Audioplayer_1607970368_09c023a7bc.refreshControls(owner);
        owner.showDialog(2);
    }
}
