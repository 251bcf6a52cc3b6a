package com.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio535644_FailureNotice
	implements Runnable
{
	final Audio535644 this$0;

	Audio535644_FailureNotice(Audio535644 audio535644)
	{
		this$0 = audio535644;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3, as the other track-info callbacks do, and reports failure with a toast
		// instead of the info dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
