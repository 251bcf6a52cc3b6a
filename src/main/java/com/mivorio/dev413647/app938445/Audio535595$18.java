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
    Audio535595.access$5300(outer);
    Audio535595.access$5500(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audio535595.access$5100(outer);
    outer.trackInfoUpdated = true;
    outer.showDialog(2);
  }
}
