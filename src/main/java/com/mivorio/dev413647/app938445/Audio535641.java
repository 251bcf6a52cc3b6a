/*
 * Connects the track-info page to Audio535641_PlaylistManager and supplies the four callbacks that
 * end a track-info request. Every factory call returns a new callback holding this page. Every
 * callback except FailureNotice also holds the AudioItem asked about, so a late answer still
 * belongs to its own item. StatusListener forwards a stream's MediaTrack to showTrackInfo or
 * stores a failing stream URI in lastBadHtml. TagsListener and ItemInfoShower fill the trackInfo
 * fields, with the year as the third tag, and open dialog 2. All of them change the page's fields
 * directly.
 */
package com.mivorio.dev413647.app938445;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio535641's page: its track list, built through Audio535641_PlaylistManager. A tap plays the
 * track through AudioService; a row's "Track info" shows the track's tags, or the live stream's
 * statistics, in dialog 2 after dialog 3 while they are fetched (its nested StatusListener,
 * TagsListener, ItemInfoShower and FailureNotice).
 */
public class Audio535641 extends TrackInfoPage {

    public Audio535641() {
        // The superclass takes these by position; the four track arrays stay in file, title,
        // description, type order.
        super(Audio535641_PlaylistManager.class, Audio535641_PlaylistManager.getActionPrefix(),
                "Audio535641/playlist_938445_413647_535641", "Audio535641_playlist.json",
                R.string.Audio535641_activity_title, R.layout.audio_list_row_audio535641,
                R.array.Audio535641_track_files, R.array.Audio535641_track_titles,
                R.array.Audio535641_track_descriptions, R.array.Audio535641_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return Audio535641_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The current playlist is read from the manager class by a static call, so this page keeps
        // no copy of its own.
        return Audio535641_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio535641_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ShoutcastMetadataTask.DialogResultListener createStatusListener(AudioItem track) {
        // A new listener per request, tied to this page and the requested track.
        return new StatusListener(this, track);
    }

    @Override
    AudioInfoListener createTagsListener(AudioItem track) {
        return new TagsListener(this, track);
    }

    @Override
    Runnable createItemInfoShower(AudioItem track) {
        return new ItemInfoShower(this, track);
    }

    @Override
    Runnable createFailureNotice() {
        return new FailureNotice(this);
    }

    static final class StatusListener implements ShoutcastMetadataTask.DialogResultListener
    {
        /**
         * Every callback writes to this page, which stays reachable while the listener is held.
         */
        final Audio535641 outer;
        final AudioItem item;

        StatusListener(Audio535641 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onShoutcastInfo(final MediaTrack track)
        {
            // The stored item goes with the track so the result is shown for the track that was
            // requested.
            outer.showTrackInfo(item, track);
        }

        @Override
        public final void onDialogResult(final String streamUri, final int code)
        {
            // Codes -3 and -1 keep the stream URI in lastBadHtml; every other code is
            // ignored.
            switch (code)
            {
                case -3:
                case -1:
                    outer.lastBadHtml = streamUri;
                    break;
            }
        }

    }

    /**
     * Ends a tag lookup for the item captured at construction.
     */
    static final class TagsListener implements AudioInfoListener
    {
        final Audio535641 outer;
        final AudioItem item;

        TagsListener(Audio535641 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(final TrackInfo trackInfo)
        {
            // State is cleared and every field is set before refreshTrackInfoViews and showDialog(2),
            // so dialog 2 opens with them. A null trackInfo leaves artist, album and year empty.
            outer.removeDialog(3);
            // Called before the assignments so nothing it resets can overwrite them.
            outer.clearTrackInfo();
            outer.trackInfoTitle = item.title;
            if (trackInfo != null)
            {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.refreshTrackInfoViews();
            outer.showingTrackInfo = true;
            // Dismissed only once the fields are set, just before dialog 2 opens.
            outer.dismissTrackInfoLoading();
            outer.showDialog(2);
        }

    }

    /**
     * Ends a request without any lookup result, showing the item's own data only.
     */
    static final class ItemInfoShower
        implements Runnable
    {
        final Audio535641 outer;
        final AudioItem item;

        ItemInfoShower(Audio535641 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Same flow as the loaded case but without track data: only title and description are
            // filled, and the pending lookup is ended before the fields are set.
            outer.removeDialog(3);
            outer.clearTrackInfo();
            // Unlike TagsListener, the loading state is ended before the fields are written rather
            // than just before showDialog(2).
            outer.dismissTrackInfoLoading();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.refreshTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

    }

    /**
     * Holds only the page, as a failure shows no item data.
     */
    static final class FailureNotice
        implements Runnable
    {
        final Audio535641 outer;

        FailureNotice(Audio535641 outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
