package com.ralronia.alkahefeslam1;

import android.widget.Toast;

final class Audioplayer_1607970368_09c023a7bc$19 implements Runnable {
    final Audioplayer_1607970368_09c023a7bc this$0;

    Audioplayer_1607970368_09c023a7bc$19(Audioplayer_1607970368_09c023a7bc this$0) {
        this.this$0 = this$0;
    }

    @Override
	public final void run() {
        // Only the dialog is dismissed; the track fields keep their earlier values and
        // trackInfoReady is left unchanged.
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
