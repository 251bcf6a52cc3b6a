package com.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio535641$19
	implements Runnable
{
	final Audio535641 outer;

	Audio535641$19(Audio535641 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, 1);
		toast.show();
	}

}
