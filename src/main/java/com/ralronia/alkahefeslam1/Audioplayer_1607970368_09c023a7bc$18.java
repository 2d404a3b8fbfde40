package com.ralronia.alkahefeslam1;

final class Audioplayer_1607970368_09c023a7bc$18 implements Runnable {
    final Audioplayer_1607970368_09c023a7bc this$0;
    final AudioItem track;

    Audioplayer_1607970368_09c023a7bc$18(Audioplayer_1607970368_09c023a7bc this$0, AudioItem track) {
        this.this$0 = this$0;
        this.track = track;
    }

    @Override
    public final void run() {
        // Like the listener version, this runs access$4700 once the fields are filled and the
        // ready flag is set, but always leaves the title, artist and album empty.
        this$0.removeDialog(3);
        Audioplayer_1607970368_09c023a7bc.access$4500(this$0);
        this$0.trackUri = track.path;
        this$0.trackTitle = "";
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackComment = "";
        this$0.trackName = track.name;
        Audioplayer_1607970368_09c023a7bc.access$4300(this$0);
        this$0.trackInfoReady = true;
        Audioplayer_1607970368_09c023a7bc.access$4700(this$0);
        this$0.showDialog(2);
    }
}
