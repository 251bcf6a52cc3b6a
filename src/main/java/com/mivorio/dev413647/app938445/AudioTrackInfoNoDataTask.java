/*
 * Runnable that shows dialog 2 with only the AudioItem's title and description after removing
 * dialog 3, leaving artist, album, year and Shoutcast blank. Unlike AudioTrackInfoLoadCallback, it
 * calls dismissTrackInfoLoading before filling the fields rather than after refreshing the views.
 */
package com.mivorio.dev413647.app938445;

final class AudioTrackInfoNoDataTask implements Runnable {
    final AudioItem item;
    final Audio535642 owner;

    AudioTrackInfoNoDataTask(Audio535642 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.dismissTrackInfoLoading();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
