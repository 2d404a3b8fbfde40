/*
 * Replaces dialog 3 with dialog 2 on the activity and fills the track fields from the item alone.
 * Title, album, genre and comment are set to empty strings, and the name and path are taken from
 * the item. Track info and controls are then refreshed.
 */
package com.ralronia.alkahefeslam1;

final class  Audioplayer_1607970368_1050221af6ShowTrackDialogTask implements  Runnable
{
    Audioplayer_1607970368_1050221af6ShowTrackDialogTask(final Audioplayer_1607970368_1050221af6 inActivity, AudioItem item)
	{
		owner = inActivity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		 Audioplayer_1607970368_1050221af6.resetState(owner);

		owner.itemName = item.name;
		owner.trackTitle = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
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
