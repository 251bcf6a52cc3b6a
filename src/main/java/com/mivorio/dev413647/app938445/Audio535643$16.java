package com.mivorio.dev413647.app938445;

final class Audio535643$16 implements ShoutcastMetadataTask.DialogResultListener {
   final Audio535643 this$0;
   final AudioItem val$item;

   Audio535643$16(final Audio535643 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void onDialogResult(final String str, final int n) {
      // Only error codes -3 and -1 store the returned stream URI in lastBadHtml; other codes are
      // ignored.
      if (n == -3 || n == -1) {
         this.this$0.lastBadHtml = str;
      }
   }

   @Override
   public final void onShoutcastInfo(final MediaTrack shoutcastInfo) {
      this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
   }
}
