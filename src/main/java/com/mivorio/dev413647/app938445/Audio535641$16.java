package com.mivorio.dev413647.app938445;

final class Audio535641$16 implements ShoutcastMetadataTask.DialogResultListener
{
	final Audio535641 outer;
	final AudioItem item;

	Audio535641$16(Audio535641 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final MediaTrack info)
	{
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onDialogResult(final String result, final int response)
	{
		// Responses -3 and -1 keep the result (the stream URI) in lastBadHtml; every other response is
		// ignored.
		switch (response)
		{
			case -3:
			case -1:
				outer.lastBadHtml = result;
				break;
		}
	}

}
