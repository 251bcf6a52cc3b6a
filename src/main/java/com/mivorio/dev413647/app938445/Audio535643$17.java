package com.mivorio.dev413647.app938445;

final class Audio535643$17 implements AudioInfoListener {
   final Audio535643 this$0;
   final AudioItem val$item;

   Audio535643$17(final Audio535643 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }

   @Override
   public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
      // trackInfo may be null. In that case artist, album and year are blanked, and title and
      // description always come from the item.
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      if (trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      }
      else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshTrackInfoViews();
      // Set after dialog 3 is removed and before dialog 2 is shown.
      this.this$0.showingTrackInfo = true;
      this.this$0.dismissTrackInfoLoading();
      this.this$0.showDialog(2);
   }
}
