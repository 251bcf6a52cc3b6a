/*
 * Connects the track-info page to Audio535595_PlaylistManager and supplies the callbacks that
 * finish a track-info request. Each factory method builds a fresh callback bound to this page.
 * Every callback except FailureNotice is also bound to one AudioItem, so each answer is reported
 * for the item it was asked about. StatusListener passes a stream's MediaTrack to showTrackInfo or
 * records a failing stream URI in lastBadHtml. TagsListener and ItemInfoShower write the trackInfo
 * fields, with genre as the third tag, and open dialog 2. The callbacks write the page's fields
 * directly, so they share its state with the page and with each other.
 */
package com.mivorio.dev413647.app938445;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio535595's page: its track list, built through Audio535595_PlaylistManager. A tap plays the
 * track through AudioService; a row's "Track info" shows the track's tags, or the live stream's
 * statistics, in dialog 2 after dialog 3 while they are fetched (its nested StatusListener,
 * TagsListener, ItemInfoShower and FailureNotice).
 */
public class Audio535595 extends TrackInfoPage {

    public Audio535595() {
        // Arguments are taken by position: the four track arrays must stay in file, title,
        // description, type order.
        super(Audio535595_PlaylistManager.class, Audio535595_PlaylistManager.getActionPrefix(),
                "Audio535595/playlist_938445_413647_535595", "Audio535595_playlist.json",
                R.string.Audio535595_activity_title, R.layout.audio_list_row_audio535595,
                R.array.Audio535595_track_files, R.array.Audio535595_track_titles,
                R.array.Audio535595_track_descriptions, R.array.Audio535595_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        // This manager builds the load intent with buildLoadIntent, and the playlist file name is
        // passed through unchanged.
        return Audio535595_PlaylistManager.buildLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist is read from the manager class through a static call, so this page holds no
        // copy of its own.
        return Audio535595_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio535595_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    ShoutcastMetadataTask.DialogResultListener createStatusListener(AudioItem track) {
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

    /**
     * Holds the AudioItem of one metadata request so it can be passed back together with the loaded
     * track.
     */
    static final class StatusListener implements ShoutcastMetadataTask.DialogResultListener {
        /**
         * The page the callbacks write to; this reference keeps the page reachable for as long as
         * the listener is held.
         */
        final Audio535595 outer;
        final AudioItem item;

        StatusListener(Audio535595 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onShoutcastInfo(MediaTrack track) {
            // Passes the item captured at construction along with the track, so the statistics are
            // tied to the track that was asked about.
            outer.showTrackInfo(item, track);
        }

        @Override
        public final void onDialogResult(String streamUri, int code) {
            // Only the stream URIs for codes -3 and -1 are kept: the stream whose server gave no status
            // page
            if(code == -3 || code == -1) {
                // Overwrites any earlier URI; other codes leave the previous URI in place.
                outer.lastBadHtml = streamUri;
            }

        }
    }

    /**
     * Finishes a tag lookup for one item; a null TrackInfo is accepted and blanks the tag fields.
     */
    static final class TagsListener implements AudioInfoListener {
        final Audio535595 outer;
        final AudioItem item;

        TagsListener(Audio535595 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // Dialog 3 is removed first, and dialog 2 is shown only after every info field is set.
            outer.removeDialog(3);
            // Runs before any field is assigned, so nothing it resets can undo the values written
            // below.
            outer.clearTrackInfo();
            outer.trackInfoTitle = item.title;
            // Without details, artist, album and genre are blanked so values from an earlier item do not
            // show.
            if(trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoGenre = trackInfo.genre;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoGenre = "";
            }

            // The Shoutcast statistics are always cleared because a file has none.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // Comes after every field assignment so the views read the final values.
            outer.refreshTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.dismissTrackInfoLoading();
            outer.showDialog(2);
        }
    }

    /**
     * Finishes a request that has no lookup result; it uses only the page and the item it
     * captured.
     */
    static final class ItemInfoShower implements Runnable {
        final Audio535595 outer;
        final AudioItem item;

        ItemInfoShower(Audio535595 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            // The same steps as a load with no details: every detail field is blanked, and only title and
            // description come from the item.
            outer.removeDialog(3);
            outer.clearTrackInfo();
            // Here the loading state ends before the fields are written, whereas TagsListener ends
            // it just before showDialog(2).
            outer.dismissTrackInfoLoading();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.refreshTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Holds only the page, because a failure shows no item data.
     */
    static final class FailureNotice implements Runnable {
        final Audio535595 outer;

        FailureNotice(Audio535595 activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // 1 is Toast.LENGTH_LONG; dialog 3 is removed first so it does not stay open after the
            // failure.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
