package com.ralronia.alkahefeslam1;

final class Audioplayer_1607970368_09c023a7bc$17 implements ExpandListener {
    final Audioplayer_1607970368_09c023a7bc this$0;
    final AudioItem track;

    Audioplayer_1607970368_09c023a7bc$17(Audioplayer_1607970368_09c023a7bc this$0, AudioItem track) {
        this.this$0 = this$0;
        this.track = track;
    }

    @Override
	public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown, so only one of the two is on screen.
        this$0.removeDialog(3);
        Audioplayer_1607970368_09c023a7bc.access$4500(this$0);
        this$0.trackUri = track.path;
        if (ti != null) {
            this$0.trackTitle = ti.title;
            this$0.trackArtist = ti.artist;
            this$0.trackAlbum = ti.album;
        } else {
            // A null result still opens the info dialog, with empty fields instead of stale text
            // from an earlier track.
            this$0.trackTitle = "";
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
        }
        this$0.trackComment = "";
        this$0.trackName = track.name;
        Audioplayer_1607970368_09c023a7bc.access$4300(this$0);
        // The ready flag is set after all the fields are filled, so nothing reading it sees a
        // half-updated track.
        this$0.trackInfoReady = true;
        Audioplayer_1607970368_09c023a7bc.access$4700(this$0);
        this$0.showDialog(2);
    }
}
