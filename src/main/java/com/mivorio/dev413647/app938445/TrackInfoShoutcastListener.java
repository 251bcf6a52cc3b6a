package com.mivorio.dev413647.app938445;

final class TrackInfoShoutcastListener implements ShoutcastMetadataTask.DialogResultListener {
    final Audio535598 owner;
    final AudioItem item;
    TrackInfoShoutcastListener(Audio535598 owner,
                               AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(MediaTrack result) {
        owner.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 store the stream URI on the owner. Any other code leaves lastBadHtml
     * unchanged.
     */
    @Override
    public final void onDialogResult(final String streamUri, final int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = streamUri;
                break;
        }
    }
}
