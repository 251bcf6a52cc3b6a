package com.mivorio.dev413647.app938445;

final class TrackInfoDialogListener implements ShoutcastInfoFetcher.DialogResultListener {
	final Audio535648 audio;
	final AudioItem item;
	
    TrackInfoDialogListener(Audio535648 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		Audio535648.showTrackInfo(audio, item, shoutcastInfo);
	}
	
	@Override
	public final void onDialogResult(String html, int dialogResult) {
		// Only results -3 and -1 store the HTML. Any other result leaves lastBadHtml unchanged.
		if (dialogResult == -3 || dialogResult == -1) {
			audio.lastBadHtml = html;
		}
	}
}
