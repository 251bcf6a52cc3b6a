package com.mivorio.dev413647.app938445;

final class Audio535595$17 implements LoadCallback {
  final Audio535595 outer;
  final AudioItem item;

  Audio535595$17(Audio535595 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onLoaded(TrackDetails details) {
    // Dialog 3 is removed first, and dialog 2 is shown only after every info field is set.
    outer.removeDialog(3);
    Audio535595.access$5300(outer);
    outer.infoTitle = item.title;
    // Without details, artist, album and genre are blanked so values from an earlier item do not
    // show.
    if(details != null) {
      outer.infoArtist = details.artist;
      outer.infoAlbum = details.album;
      outer.infoGenre = details.genre;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }

    // The comment is always cleared because details supply none.
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audio535595.access$5100(outer);
    outer.trackInfoUpdated = true;
    Audio535595.access$5500(outer);
    outer.showDialog(2);
  }
}
