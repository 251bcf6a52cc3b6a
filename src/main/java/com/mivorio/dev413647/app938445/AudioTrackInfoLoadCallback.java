/*
 * Receives loaded track info, fills the owner's track info fields and shows dialog 2 after
 * removing dialog 3. The title and description always come from the AudioItem; artist, album and
 * year come from the TrackInfo, or are blank when it is null, and the Shoutcast field is always
 * blanked. The fields are cleared and set before refreshTrackInfoViews, so the views pick up the
 * new values.
 */
package com.mivorio.dev413647.app938445;

final class AudioTrackInfoLoadCallback implements AudioInfoListener {
    final AudioItem item;
    final Audio535642 owner;

    AudioTrackInfoLoadCallback(Audio535642 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.dismissTrackInfoLoading();
        this.owner.showDialog(2);
    }
}
