/*
 * Finishes a track-info request for one item on an Audio535652 page when there is no lookup
 * result. The fields are reset, the loading state ended and the item's own values written. The
 * views are refreshed and showingTrackInfo set before the info dialog opens.
 */
package com.mivorio.dev413647.app938445;

/**
 * Shows dialog 2 with only the item's title and description, and blanks artist, album, year and
 * the Shoutcast field.
 */
final class Audio535652_ItemInfoShower implements Runnable {
    final Audio535652 activity;
    final AudioItem item;

    Audio535652_ItemInfoShower(Audio535652 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(Audio535652.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfo();
        // Ended before the fields are written, unlike Audio535652_TagsListener, which ends it just
        // before opening the dialog.
        this.activity.dismissTrackInfoLoading();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio535652.DIALOG_TRACK_INFO);
        return;
    }
}
