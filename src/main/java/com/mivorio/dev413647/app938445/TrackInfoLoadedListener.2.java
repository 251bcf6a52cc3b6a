package com.mivorio.dev413647.app938445;

final class TrackInfoLoadedListener implements AudioInfoListener {
	final Audio535648 audio;
	final AudioItem item;
	
    TrackInfoLoadedListener(Audio535648 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
	/**
	 * A null trackInfo still shows the dialog with artist, album and year blank. The fields are
	 * set before refreshTrackInfoViews so that the views show them.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.dismissTrackInfoLoading();
		audio.showDialog(2);
	}
}
