/*
 * Closes dialog 3 and shows a long toast saying the track info is unavailable; none of the
 * activity's fields change.
 */
package com.ralronia.alkahefeslam1;

import android.widget.Toast;

final class Audioplayer_1607970368_09c023a7bcTrackInfoErrorTask implements Runnable {
    final Audioplayer_1607970368_09c023a7bc owner;

    Audioplayer_1607970368_09c023a7bcTrackInfoErrorTask(Audioplayer_1607970368_09c023a7bc owner) {
        this.owner = owner;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
