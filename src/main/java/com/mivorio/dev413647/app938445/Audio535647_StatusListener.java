/*
 * One instance per request on an Audio535647 page: a stream's MediaTrack is shown for the captured
 * item, and onDialogResult may record the stream URI on the page.
 */
package com.mivorio.dev413647.app938445;

/**
 * Passes the fetched Shoutcast info for item to the owner for display.
 */
final class Audio535647_StatusListener implements ShoutcastMetadataTask.DialogResultListener {
	final Audio535647 owner;
	final AudioItem item;

	Audio535647_StatusListener(Audio535647 audio535647, AudioItem item) {
		owner = audio535647;
		this.item = item;
	}

	@Override public final void onShoutcastInfo(MediaTrack shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override public final void onDialogResult(String oldBadHtml, int code) {
		switch (code) {
		default:
			return;

		// Only codes -1 and -3 keep the stream URI, whose server gave no status page. All other
		// codes are ignored.
		case -3:
		case -1:
			owner.lastBadHtml = oldBadHtml;
		}
	}
}
