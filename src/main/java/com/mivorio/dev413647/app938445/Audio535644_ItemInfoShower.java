/*
 * Ends a track-info request for one item without any looked-up data. The page's fields are reset
 * and filled with the item's title and description only, then the views are refreshed and dialog 2
 * is opened.
 */
package com.mivorio.dev413647.app938445;

final class Audio535644_ItemInfoShower
	implements Runnable
{
	final Audio535644 activity;
	final AudioItem item;

	Audio535644_ItemInfoShower(Audio535644 audio535644, AudioItem audioitem)
	{
		activity = audio535644;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback that shows only the item's own title and description, with every other
		// track-info field blanked.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// The loading state ends before the fields are written.
		activity.dismissTrackInfoLoading();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
