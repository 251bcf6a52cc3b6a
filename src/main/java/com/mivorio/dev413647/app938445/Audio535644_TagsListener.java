package com.mivorio.dev413647.app938445;

final class Audio535644_TagsListener implements AudioInfoListener
{
	final Audio535644 this$0;
	final AudioItem item;

	Audio535644_TagsListener(Audio535644 audio535644, AudioItem audioitem)
	{
		this$0 = audio535644;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackdetails)
	{
		// Fills the track-info fields from the loaded details and then shows dialog 2.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = item.title;
		// Null details blank the fields, so no values from an earlier track show through.
		if (trackdetails != null)
		{
			this$0.trackInfoArtist = trackdetails.artist;
			this$0.trackInfoAlbum = trackdetails.album;
			this$0.trackInfoYear = trackdetails.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast line is always cleared for this item.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoViews();
		// Set before showDialog so the dialog is built in the track-info state.
		this$0.showingTrackInfo = true;
		this$0.dismissTrackInfoLoading();
		this$0.showDialog(2);
	}
}
