/*
 * Forwards item-parsing callbacks to the owning activity. A parsed item is applied together with
 * the AudioItem captured at construction, and only selected error texts are stored in the
 * activity's errorMessage.
 */
package com.ralronia.alkahefeslam1;

final class Audioplayer_1607970368_1050221af6ItemLoadListener implements ItemParser.LoadListener
{
	Audioplayer_1607970368_1050221af6ItemLoadListener(final Audioplayer_1607970368_1050221af6 inActivity,
			final AudioItem inItem)
	{
		owner = inActivity;
		item = inItem;
	}
	
	@Override
	public final void onParsed(final ParsedItem item)
	{
		// The parameter shadows the field; this.item is the AudioItem captured at construction,
		// and item is the parsed result.
		Audioplayer_1607970368_1050221af6.applyParsedItem(owner, this.item, item);
	}

	@Override
	public final void onError(final String errorText, final int code)
	{
		// Only the error codes -3 and -1 are recorded. Errors with other codes are ignored.
		if (code == -3 || code == -1)
			owner.errorMessage = errorText;
	}
	
	final Audioplayer_1607970368_1050221af6 owner;
	final AudioItem item;
}
