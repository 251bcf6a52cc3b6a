/*
 * Shows the track info dialog on an Audio535586 using only the item's title and description, with
 * artist, album, year and stream fields left empty, after removing the loading dialog.
 */
package com.mivorio.dev413647.app938445;

final class TrackInfoOpenRunnable implements Runnable {
	final Audio535586 activity;
	final AudioItem item;
	
	TrackInfoOpenRunnable(Audio535586 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio535586.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfo();
		activity.dismissTrackInfoLoading();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio535586.DIALOG_TRACK_INFO);
	}
}
