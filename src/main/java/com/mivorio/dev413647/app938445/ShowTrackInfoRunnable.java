/*
 * Shows a track-info dialog built only from an audio item's title and description. It first
 * removes the in-progress dialog and clears the old info, then fills the fields, refreshes the
 * views and shows the dialog.
 */
package com.mivorio.dev413647.app938445;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio535648 audio;
	final AudioItem item;
	
    ShowTrackInfoRunnable(Audio535648 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
	@Override
	public final void run() {
		audio.removeDialog(Audio535648.DIALOG_GETTING_TRACK_INFO);
		audio.clearTrackInfo();
		// Unlike TrackInfoLoadedListener, this runs dismissTrackInfoLoading before the fields are
		// filled and before showingTrackInfo becomes true.
		audio.dismissTrackInfoLoading();
		audio.trackInfoTitle = item.title;
		// The item has no artist, album, year or stream data, so these fields are blanked rather
		// than left from an earlier track.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio535648.DIALOG_TRACK_INFO);
	}
}
