package com.mivorio.dev413647.app938445;

final class Audio535643$18 implements Runnable {
   final Audio535643 this$0;
   final AudioItem val$item;

   Audio535643$18(final Audio535643 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   /**
    * Fallback without track info: title and description come from the item, and artist, album,
    * year and Shoutcast are blanked before dialog 2 opens.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.dismissTrackInfoLoading();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
