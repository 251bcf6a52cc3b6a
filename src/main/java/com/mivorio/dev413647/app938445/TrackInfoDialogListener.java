package com.mivorio.dev413647.app938445;

final class TrackInfoDialogListener implements ShoutcastMetadataTask.DialogResultListener {
	final Audio535648 audio;
	final AudioItem item;
	
    TrackInfoDialogListener(Audio535648 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
	@Override
	public final void onShoutcastInfo(MediaTrack mediaTrack) {
		// A real track clears the mark, so a stream marked earlier is asked again.
		if (mediaTrack != null && mediaTrack != MediaTrack.empty()) {
			audio.lastBadHtml = null;
		}
		audio.showTrackInfo(item, mediaTrack);
	}
	
	@Override
	public final void onDialogResult(String streamUri, int code) {
		// Only results -3 and -1 store the stream uri, whose server gave no status page. Any other
		// result leaves lastBadHtml unchanged.
		if (code == -3 || code == -1) {
			audio.lastBadHtml = streamUri;
		}
	}
}
