package com.ralronia.alkahefeslam1;

/**
 * ItemParser posts its calls to the UI thread, so the owner's fields are written there without
 * locking.
 */
final class Audioplayer_1607970368_09c023a7bcItemLoadListener implements ItemParser.LoadListener {
    final Audioplayer_1607970368_09c023a7bc owner;
    final AudioItem track;

    Audioplayer_1607970368_09c023a7bcItemLoadListener(Audioplayer_1607970368_09c023a7bc owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
	public final void onParsed(ParsedItem item) {
        // Hands the loaded item, together with the track it was requested for, to the owning
        // activity.
        Audioplayer_1607970368_09c023a7bc.applyParsedItem(owner, track, item);
    }

    @Override
	public final void onError(String msg, int code) {
        // Only codes -3 and -1 keep the message for the activity; other errors are dropped
        // silently.
        if (code == -3 || code == -1) {
            owner.loadErrorMessage = msg;
        }
    }
}
