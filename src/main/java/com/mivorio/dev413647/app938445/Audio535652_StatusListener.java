/*
 * One instance per metadata request on an Audio535652 page, holding the page and the requested
 * item. It forwards a stream's MediaTrack and records the stream URI for the failure codes.
 */
package com.mivorio.dev413647.app938445;

/**
 * Only error codes -1 and -3 keep the stream uri, whose server gave no status page, on the
 * activity; other codes are ignored.
 */
final class Audio535652_StatusListener implements ShoutcastMetadataTask.DialogResultListener {
    final Audio535652 activity;
    /**
     * Used only by onShoutcastInfo; onDialogResult needs only the page.
     */
    final AudioItem item;

    Audio535652_StatusListener(Audio535652 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onDialogResult(String streamUri, int errorCode)
    {
        if ((errorCode == -1) || (errorCode == -3)) {
            this.activity.lastBadHtml = streamUri;
        }
        return;
    }

    @Override
    public final void onShoutcastInfo(MediaTrack track)
    {
        // A loaded track is passed on together with the item this callback was made for.
        this.activity.showTrackInfo(this.item, track);
        return;
    }
}
