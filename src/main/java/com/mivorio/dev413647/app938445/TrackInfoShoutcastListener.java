package com.mivorio.dev413647.app938445;

import android.content.DialogInterface;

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
     * Only the neutral and positive buttons store the dialog details on the owner. Any other
     * button leaves lastBadHtml unchanged.
     */
    @Override
    public final void onDialogResult(final String dialogDetails, final int dialogId) {
        switch (dialogId) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                owner.lastBadHtml = dialogDetails;
                break;
        }
    }
}
