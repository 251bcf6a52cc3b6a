package com.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio535643$19 implements Runnable {
   final Audio535643 this$0;

   Audio535643$19(final Audio535643 this$0) {
      this.this$0 = this$0;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
