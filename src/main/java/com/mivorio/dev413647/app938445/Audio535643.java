/*
 * Connects the track-info page to Audio535643_PlaylistManager and supplies the callbacks that
 * finish a track-info request. The factory methods build a fresh callback each time, holding this
 * page. Every callback except FailureNotice also holds the AudioItem requested, so each answer is
 * shown for its own item. StatusListener hands a stream's MediaTrack to showTrackInfo or records a
 * failing stream URI in lastBadHtml. TagsListener and ItemInfoShower write title, artist, album,
 * year and description into the page and open dialog 2. The callbacks share the page's fields with
 * it and with one another.
 */
package com.mivorio.dev413647.app938445;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio535643's page: its track list, built through Audio535643_PlaylistManager. A tap plays the
 * track through AudioService; a row's "Track info" shows the track's tags, or the live stream's
 * statistics, in dialog 2 after dialog 3 while they are fetched (its nested StatusListener,
 * TagsListener, ItemInfoShower and FailureNotice).
 */
public class Audio535643 extends TrackInfoPage {

    public Audio535643() {
        // Arguments are positional; keep the four track arrays in file, title, description, type
        // order.
        super(Audio535643_PlaylistManager.class, Audio535643_PlaylistManager.getActionPrefix(),
                "Audio535643/playlist_938445_413647_535643", "Audio535643_playlist.json",
                R.string.Audio535643_activity_title, R.layout.audio_list_row_audio535643,
                R.array.Audio535643_track_files, R.array.Audio535643_track_titles,
                R.array.Audio535643_track_descriptions, R.array.Audio535643_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        // The playlist file name is handed to the manager unchanged.
        return Audio535643_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio535643_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Writes through a static call on the manager; this page keeps no field for the playlist.
        Audio535643_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ShoutcastMetadataTask.DialogResultListener createStatusListener(AudioItem track) {
        // A new listener for every request, bound to this page and the requested track.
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

    static final class StatusListener implements ShoutcastMetadataTask.DialogResultListener {
        /**
         * The page whose lastBadHtml and showTrackInfo this listener uses; it stays reachable
         * while the listener is held.
         */
        final Audio535643 activity;
        final AudioItem item;

        StatusListener(final Audio535643 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDialogResult(final String streamUri, final int code) {
            // Only error codes -3 and -1 store the returned stream URI in lastBadHtml; other codes are
            // ignored.
            if (code == -3 || code == -1) {
                this.activity.lastBadHtml = streamUri;
            }
        }

        @Override
        public final void onShoutcastInfo(final MediaTrack track) {
            // Sends the captured item with the track so the result is tied to the track that was
            // asked about.
            this.activity.showTrackInfo(this.item, track);
        }
    }

    /**
     * Ends a tag lookup for the item captured at construction and opens dialog 2 in every case,
     * even when there are no tags.
     */
    static final class TagsListener implements AudioInfoListener {
        final Audio535643 activity;
        final AudioItem item;

        TagsListener(final Audio535643 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
            // trackInfo may be null. In that case artist, album and year are blanked, and title and
            // description always come from the item.
            this.activity.removeDialog(3);
            // Comes before the assignments so nothing it resets can overwrite the values written
            // here.
            this.activity.clearTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            }
            else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // Refreshed only after every field is written, so the views read the final values.
            this.activity.refreshTrackInfoViews();
            // Set after dialog 3 is removed and before dialog 2 is shown.
            this.activity.showingTrackInfo = true;
            // The loading state ends just before dialog 2 opens, once the fields are ready.
            this.activity.dismissTrackInfoLoading();
            this.activity.showDialog(2);
        }
    }

    static final class ItemInfoShower implements Runnable {
        final Audio535643 activity;
        final AudioItem item;

        ItemInfoShower(final Audio535643 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Fallback without track info: title and description come from the item, and artist, album,
         * year and Shoutcast are blanked before dialog 2 opens.
         */
        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.clearTrackInfo();
            // Here the loading state ends before the fields are written, not just before
            // showDialog(2).
            this.activity.dismissTrackInfoLoading();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.refreshTrackInfoViews();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Holds only the page, since a failure shows no item data.
     */
    static final class FailureNotice implements Runnable {
        final Audio535643 activity;

        FailureNotice(final Audio535643 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
