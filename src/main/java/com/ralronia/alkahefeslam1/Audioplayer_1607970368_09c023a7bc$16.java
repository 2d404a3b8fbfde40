package com.ralronia.alkahefeslam1;

final class Audioplayer_1607970368_09c023a7bc$16 implements ItemParser.LoadListener {
    final Audioplayer_1607970368_09c023a7bc this$0;
    final AudioItem track;

    Audioplayer_1607970368_09c023a7bc$16(Audioplayer_1607970368_09c023a7bc this$0, AudioItem track) {
        this.this$0 = this$0;
        this.track = track;
    }

    @Override
	public final void onParsed(ParsedItem item) {
        // Hands the loaded item, together with the track it was requested for, to the enclosing
        // activity.
        Audioplayer_1607970368_09c023a7bc.access$2900(this$0, track, item);
    }

    @Override
	public final void onError(String msg, int traceId) {
        // Only trace ids -3 and -1 keep the message for the activity; other errors are dropped
        // silently.
        if (traceId == -3 || traceId == -1) {
            this$0.loadErrorMessage = msg;
        }
    }
}
