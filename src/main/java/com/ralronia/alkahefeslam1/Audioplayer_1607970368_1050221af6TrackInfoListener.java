/*
 * Copies the track info received for the item captured at construction into the activity. It
 * closes dialog 3 and resets state, then takes the name and path from the item and the title,
 * album and genre from the info. After updating track info and controls, it marks the info as
 * loaded and shows dialog 2.
 */
package com.ralronia.alkahefeslam1;

final class  Audioplayer_1607970368_1050221af6TrackInfoListener implements  TrackInfoListener
{
    Audioplayer_1607970368_1050221af6TrackInfoListener(final Audioplayer_1607970368_1050221af6 inActivity, AudioItem item)
	{
		owner = inActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);

		 Audioplayer_1607970368_1050221af6.resetState(owner);

		owner.itemName = item.name;

		// Null info leaves the same blank fields that the show-track-dialog task sets.
		if (info != null)
		{
			owner.trackTitle = info.title;
			owner.trackAlbum = info.album;
			owner.trackGenre = info.genre;
		}
		else
		{
			owner.trackTitle = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}

		owner.trackComment = "";
		owner.itemPath = item.path;

		 Audioplayer_1607970368_1050221af6.updateTrackInfo(owner);

		owner.infoLoaded = true;

		 Audioplayer_1607970368_1050221af6.refreshControls(owner);

		owner.showDialog(2);
	}

	final Audioplayer_1607970368_1050221af6 owner;
	final AudioItem item;
}
