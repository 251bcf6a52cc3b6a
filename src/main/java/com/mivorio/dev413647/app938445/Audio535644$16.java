package com.mivorio.dev413647.app938445;

/**
 * Forwards Shoutcast metadata for one item to the owning activity.
 */
final class Audio535644$16 implements ShoutcastMetadataTask.ItemCallback
{
	final Audio535644 this$0;
	final AudioItem item;

	Audio535644$16(Audio535644 audio535644, AudioItem audioitem)
	{
		this$0 = audio535644;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(MediaTrack mediatrack)
	{
		Audio535644.access$3300(this$0, item, mediatrack);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only codes -3 and -1 store the message. All other codes are ignored.
		if (code != -3 && code != -1)
			return;
		this$0.metadataMessage = message;
	}
}
