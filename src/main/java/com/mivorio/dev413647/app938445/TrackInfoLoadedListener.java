/*
 * Fills the track info fields of one of two activity types from loaded metadata and then shows
 * that activity's track info dialog. The constructor used sets exactly one of the two activity
 * fields, and onTrackInfoLoaded picks its path by whether audio is non-null. A null trackInfo
 * leaves artist, album and year empty, while the title and description still come from the item.
 */
package com.mivorio.dev413647.app938445;

/**
 * Fills the track info fields from loaded metadata, then shows dialog 2, on the Audio535586 or the
 * Audio535648 it was made for.
 */
final class TrackInfoLoadedListener implements AudioInfoListener {
	final Audio535586 activity;
	/**
	 * Null when built for an Audio535586; a non-null value sends onTrackInfoLoaded down the
	 * Audio535648 path.
	 */
	final Audio535648 audio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio535586 activity, AudioItem item) {
		super();
		this.activity = activity;
		audio = null;
		this.item = item;
	}

    TrackInfoLoadedListener(Audio535648 audio, AudioItem item) {
    	this.activity = null;
    	this.audio = audio;
    	this.item = item;
    }

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		if (audio != null) {
			fillAudio535648(trackInfo);
			return;
		}
		// The loading dialog is removed and the fields are cleared before they are refilled, so no
		// values from an earlier track remain.
		activity.removeDialog(Audio535586.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		// showingTrackInfo is set before the dialog is shown, so the activity's dialog code sees
		// the flag.
		activity.showingTrackInfo = true;
		activity.dismissTrackInfoLoading();
		activity.showDialog(Audio535586.DIALOG_TRACK_INFO);
	}

	private void fillAudio535648(TrackInfo trackInfo) {
		audio.removeDialog(Audio535648.DIALOG_GETTING_TRACK_INFO);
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
		audio.showDialog(Audio535648.DIALOG_TRACK_INFO);
	}
}
