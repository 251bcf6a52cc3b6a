package com.mivorio.dev413647.app938445;

/**
 * Closes dialog 3, fills the activity's trackInfo fields from the item and the looked-up details,
 * sets showingTrackInfo, then shows dialog 2.
 */
final class Audio535652$17 implements LoadCallback {
    final Audio535652 activity;
    final AudioItem item;

    Audio535652$17(Audio535652 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onLoaded(TrackDetails details)
    {
        this.activity.removeDialog(3);
        Audio535652.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Null details clear artist, album and year, so values from an earlier track never carry
        // over.
        if (details != null) {
            this.activity.trackInfoArtist = details.artist;
            this.activity.trackInfoAlbum = details.album;
            this.activity.trackInfoYear = details.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio535652.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio535652.access$5500(this.activity);
        this.activity.showDialog(2);
        return;
    }
}
