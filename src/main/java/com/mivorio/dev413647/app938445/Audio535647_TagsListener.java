/*
 * Ends a tag lookup for one item on an Audio535647 page. The fields are reset and filled, the
 * views refreshed and showingTrackInfo set; only then does the loading state end and
 * DIALOG_TRACK_INFO open.
 */
package com.mivorio.dev413647.app938445;

final class Audio535647_TagsListener implements AudioInfoListener {
	final Audio535647 owner;
	final AudioItem item;

	Audio535647_TagsListener(Audio535647 audio535647, AudioItem item) {
		owner = audio535647;
		this.item = item;
	}

	/**
	 * Title and description always come from item. Artist, album and year come from trackInfo, or
	 * are blank when it is null.
	 */
	@Override public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(Audio535647.DIALOG_GETTING_TRACK_INFO);
		// Called before the assignments so nothing it resets can overwrite them.
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Comes after every field is written so the views read the final values.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.dismissTrackInfoLoading();
		owner.showDialog(Audio535647.DIALOG_TRACK_INFO);
	}
}
