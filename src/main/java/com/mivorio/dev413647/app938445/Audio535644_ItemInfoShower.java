package com.mivorio.dev413647.app938445;

final class Audio535644_ItemInfoShower
	implements Runnable
{
	final Audio535644 this$0;
	final AudioItem item;

	Audio535644_ItemInfoShower(Audio535644 audio535644, AudioItem audioitem)
	{
		this$0 = audio535644;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback that shows only the item's own title and description, with every other
		// track-info field blanked.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.dismissTrackInfoLoading();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
