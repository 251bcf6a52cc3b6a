package com.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio535595$19 implements Runnable {
  final Audio535595 outer;

  Audio535595$19(Audio535595 activity) {
    outer = activity;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // 1 is Toast.LENGTH_LONG; dialog 3 is removed first so it does not stay open after the
    // failure.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
