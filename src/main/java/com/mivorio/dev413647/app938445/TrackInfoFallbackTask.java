/*
 * Shows dialog 2 with only the item's own title and description after closing dialog 3 and calling
 * dismissTrackInfoLoading. Artist, album, year and Shoutcast are all blanked. This matches the
 * null-result path of TrackInfoAudioListener, except that dismissTrackInfoLoading runs before the
 * fields are set.
 */
package com.mivorio.dev413647.app938445;

final class TrackInfoFallbackTask implements Runnable {
    final Audio535598 owner;
    final AudioItem item;
    TrackInfoFallbackTask(Audio535598 owner,
                          AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.dismissTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
