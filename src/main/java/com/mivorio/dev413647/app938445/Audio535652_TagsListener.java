/*
 * Ends a tag lookup for one item on an Audio535652 page. Title and description always come from
 * the item, while the tag fields come from the lookup or stay blank.
 */
package com.mivorio.dev413647.app938445;

/**
 * Closes dialog 3, fills the activity's trackInfo fields from the item and the looked-up details,
 * sets showingTrackInfo, then shows dialog 2.
 */
final class Audio535652_TagsListener implements AudioInfoListener {
    final Audio535652 activity;
    final AudioItem item;

    Audio535652_TagsListener(Audio535652 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo details)
    {
        this.activity.removeDialog(Audio535652.DIALOG_GETTING_TRACK_INFO);
        // Called before any assignment, so nothing it resets can overwrite the values written
        // below.
        this.activity.clearTrackInfo();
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
        // The Shoutcast field is always blanked, with or without details.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // The loading state ends only after the fields are written, the views refreshed and
        // showingTrackInfo set, just before the dialog opens.
        this.activity.dismissTrackInfoLoading();
        this.activity.showDialog(Audio535652.DIALOG_TRACK_INFO);
        return;
    }
}
