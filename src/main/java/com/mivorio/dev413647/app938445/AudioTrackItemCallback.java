/*
 * Listener tied to one AudioItem that passes Shoutcast track data to the owner's showTrackInfo and
 * handles dialog results.
 */
package com.mivorio.dev413647.app938445;

final class AudioTrackItemCallback implements ShoutcastMetadataTask.DialogResultListener {
    final AudioItem item;
    final Audio535642 owner;

    AudioTrackItemCallback(Audio535642 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(MediaTrack mediaTrack) {
        this.owner.showTrackInfo(this.item, mediaTrack);
    }

    @Override
    public final void onDialogResult(String streamUri, int code) {
        // Codes -3 and -1 record the stream URI in the owner's lastBadHtml; every other code is
        // ignored.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = streamUri;
                return;
            default:
                return;
        }
    }
}
