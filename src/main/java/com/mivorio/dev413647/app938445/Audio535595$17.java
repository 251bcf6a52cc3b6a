package com.mivorio.dev413647.app938445;

final class Audio535595$17 implements AudioInfoListener {
  final Audio535595 outer;
  final AudioItem item;

  Audio535595$17(Audio535595 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo details) {
    // Dialog 3 is removed first, and dialog 2 is shown only after every info field is set.
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackInfoTitle = item.title;
    // Without details, artist, album and genre are blanked so values from an earlier item do not
    // show.
    if(details != null) {
      outer.trackInfoArtist = details.artist;
      outer.trackInfoAlbum = details.album;
      outer.trackInfoGenre = details.genre;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoGenre = "";
    }

    // The Shoutcast statistics are always cleared because a file has none.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.dismissTrackInfoLoading();
    outer.showDialog(2);
  }
}
