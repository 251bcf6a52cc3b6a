package com.mivorio.dev413647.app938445;

/**
 * Only error codes -1 and -3 keep the returned html on the activity; other codes are ignored.
 */
final class Audio535652$16 implements ShoutcastMetadataTask.ItemCallback {
    final Audio535652 activity;
    final AudioItem item;

    Audio535652$16(Audio535652 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
        return;
    }

    @Override
    public final void onItemError(String html, int errorCode)
    {
        if ((errorCode == -1) || (errorCode == -3)) {
            this.activity.lastBadHtml = html;
        }
        return;
    }

    @Override
    public final void onItemLoaded(MediaTrack track)
    {
        // A loaded track is passed on together with the item this callback was made for.
        Audio535652.access$3300(this.activity, this.item, track);
        return;
    }
}
