package com.mivorio.dev413647.app938445;

/**
 * Callback for a Shoutcast metadata lookup, tied to one activity and item.
 */
final class TrackShoutcastCallback implements ShoutcastMetadataTask.DialogResultListener {
	final Audio535586 activity;
	final AudioItem item;
	
	TrackShoutcastCallback(Audio535586 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(MediaTrack mediaTrack) {
		activity.showTrackInfo(item, mediaTrack);
	}

	@Override
	public final void onDialogResult(String streamUri, int code) {
		// Only error ids -1 and -3 keep the stream URI, whose server gave no status page. All other
		// errors are ignored.
		switch (code) {
			default:
				return;

			case -1: 
			case -3: 
				break;
		}
		activity.lastBadHtml = streamUri;
	}
}
