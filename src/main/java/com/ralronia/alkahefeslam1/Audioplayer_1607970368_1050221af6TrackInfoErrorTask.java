/*
 * Closes dialog 3 on the owning activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.ralronia.alkahefeslam1;

import android.widget.Toast;

final class  Audioplayer_1607970368_1050221af6TrackInfoErrorTask implements  Runnable
{
    Audioplayer_1607970368_1050221af6TrackInfoErrorTask(final Audioplayer_1607970368_1050221af6 inActivity)
	{
		owner = inActivity;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1607970368_1050221af6 owner;
}
