package com.mivorio.dev413647.app938445;

final class Audio535644$17 implements LoadCallback
{
	final Audio535644 this$0;
	final AudioItem item;

	Audio535644$17(Audio535644 audio535644, AudioItem audioitem)
	{
		this$0 = audio535644;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackDetails trackdetails)
	{
		// Fills the track-info fields from the loaded details and then shows dialog 2.
		this$0.removeDialog(3);
		Audio535644.access$5300(this$0);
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
		Audio535644.access$5100(this$0);
		// Set before showDialog so the dialog is built in the track-info state.
		this$0.showingTrackInfo = true;
		Audio535644.access$5500(this$0);
		this$0.showDialog(2);
	}
}
