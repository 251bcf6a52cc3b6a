package com.mivorio.dev413647.app938445;

final class Audio535595$18 implements Runnable {
  final Audio535595 outer;
  final AudioItem item;

  Audio535595$18(Audio535595 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    // The same steps as a load with no details: every detail field is blanked, and only title and
    // description come from the item.
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.dismissTrackInfoLoading();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoGenre = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
