/*
 * Finishes a track-info request for one item when no tags are available, writing only the item's
 * own title and description into the Audio535647 page before DIALOG_TRACK_INFO opens.
 */
package com.mivorio.dev413647.app938445;

final class Audio535647_ItemInfoShower implements Runnable {
	final Audio535647 owner;
	final AudioItem item;

	Audio535647_ItemInfoShower(Audio535647 audio535647, AudioItem item) {
		owner = audio535647;
		this.item = item;
	}

	/**
	 * Same result as a null TrackInfo: title and description come from item, every other field is
	 * blank, then dialog 2 is shown.
	 */
	@Override public final void run() {
		owner.removeDialog(Audio535647.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		// The loading state ends here, before the fields are written.
		owner.dismissTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio535647.DIALOG_TRACK_INFO);
	}
}
