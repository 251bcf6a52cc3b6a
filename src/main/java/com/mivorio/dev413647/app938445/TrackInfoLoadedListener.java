package com.mivorio.dev413647.app938445;

/**
 * Fills the track info fields from loaded metadata, then shows dialog 2.
 */
final class TrackInfoLoadedListener implements AudioInfoListener {
	final Audio535586 activity;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio535586 audio535586, AudioItem audioitem) {
		super();
		activity = audio535586;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		// Set before showDialog(2) so the activity treats the dialog as showing.
		activity.showingTrackInfo = true;
		activity.dismissTrackInfoLoading();
		activity.showDialog(2);
	}
}
