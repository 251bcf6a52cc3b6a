/*
 * Fills the owner's track-info fields when an audio-info lookup returns, then swaps dialog 3 for
 * dialog 2. A null result blanks artist, album and year. The title and description always come
 * from the item, and the Shoutcast field is always blanked.
 */
package com.mivorio.dev413647.app938445;

final class TrackInfoAudioListener implements AudioInfoListener {
    final Audio535598 owner;
    final AudioItem item;
    TrackInfoAudioListener(Audio535598 owner,
                           AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;

        if (null != result) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are refreshed only after every field is set, so the dialog shows complete values.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.dismissTrackInfoLoading();
        owner.showDialog(2);
    }
}
