/*
 * Ends a tag lookup for one item on an Audio535644 page. It resets the page's track-info fields,
 * takes title and description from the item and artist, album and year from the lookup, refreshes
 * the views and opens dialog 2.
 */
package com.mivorio.dev413647.app938445;

final class Audio535644_TagsListener implements AudioInfoListener
{
	final Audio535644 activity;
	final AudioItem item;

	Audio535644_TagsListener(Audio535644 audio535644, AudioItem audioitem)
	{
		activity = audio535644;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Fills the track-info fields from the loaded details and then shows dialog 2.
		activity.removeDialog(3);
		// Called before any field is assigned, so nothing it resets can overwrite the values
		// below.
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// Null details blank the fields, so no values from an earlier track show through.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast line is always cleared for this item.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		// Set before showDialog so the dialog is built in the track-info state.
		activity.showingTrackInfo = true;
		activity.dismissTrackInfoLoading();
		activity.showDialog(2);
	}
}
