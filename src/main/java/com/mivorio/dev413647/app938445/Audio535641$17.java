package com.mivorio.dev413647.app938445;

final class Audio535641$17 implements AudioInfoListener
{
	final Audio535641 outer;
	final AudioItem item;

	Audio535641$17(Audio535641 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		// State is cleared and every field is set before refreshTrackInfoViews and showDialog(2),
		// so dialog 2 opens with them. A null trackInfo leaves artist, album and year empty.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		TrackInfo info = trackInfo;
		if (info != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.dismissTrackInfoLoading();
		outer.showDialog(2);
	}

}
