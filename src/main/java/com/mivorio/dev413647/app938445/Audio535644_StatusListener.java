/*
 * Each instance belongs to one request and pairs the Audio535644 page with the item asked about. A
 * stream's MediaTrack is shown for that item, and a failing code records the stream URI on the
 * page.
 */
package com.mivorio.dev413647.app938445;

/**
 * Forwards Shoutcast metadata for one item to the owning activity.
 */
final class Audio535644_StatusListener implements ShoutcastMetadataTask.DialogResultListener
{
	final Audio535644 activity;
	final AudioItem item;

	Audio535644_StatusListener(Audio535644 audio535644, AudioItem audioitem)
	{
		activity = audio535644;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(MediaTrack mediatrack)
	{
		activity.showTrackInfo(item, mediatrack);
	}

	@Override
	public final void onDialogResult(String message, int code)
	{
		// Only codes -3 and -1 store the message, the stream URI whose server gave no status page,
		// in lastBadHtml. All other codes are ignored.
		if (code != -3 && code != -1)
			return;
		activity.lastBadHtml = message;
	}
}
