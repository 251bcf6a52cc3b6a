package com.mivorio.dev413647.app938445;

final class Audio535641$18
	implements Runnable
{
	final Audio535641 outer;
	final AudioItem item;

	Audio535641$18(Audio535641 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same flow as the loaded case but without track data: only title and description are
		// filled, and the pending lookup is ended before the fields are set.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.dismissTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
