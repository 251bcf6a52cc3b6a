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
        super(Audio535643_PlaylistManager.class, Audio535643_PlaylistManager.getActionPrefix(),
                "Audio535643/playlist_938445_413647_535643", "Audio535643_playlist.json",
                R.string.Audio535643_activity_title, R.layout.audio_list_row_audio535643,
                R.array.Audio535643_track_files, R.array.Audio535643_track_titles,
                R.array.Audio535643_track_descriptions, R.array.Audio535643_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return Audio535643_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio535643_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio535643_PlaylistManager.setCurrentPlaylist(playlist);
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

    static final class StatusListener implements ShoutcastMetadataTask.DialogResultListener {
        final Audio535643 this$0;
        final AudioItem val$item;

        StatusListener(final Audio535643 this$0, final AudioItem val$item) {
            this.this$0 = this$0;
            this.val$item = val$item;
        }

        @Override
        public final void onDialogResult(final String str, final int n) {
            // Only error codes -3 and -1 store the returned stream URI in lastBadHtml; other codes are
            // ignored.
            if (n == -3 || n == -1) {
                this.this$0.lastBadHtml = str;
            }
        }

        @Override
        public final void onShoutcastInfo(final MediaTrack shoutcastInfo) {
            this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
        }
    }

    static final class TagsListener implements AudioInfoListener {
        final Audio535643 this$0;
        final AudioItem val$item;

        TagsListener(final Audio535643 this$0, final AudioItem val$item) {
            this.this$0 = this$0;
            this.val$item = val$item;
        }

        @Override
        public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
            // trackInfo may be null. In that case artist, album and year are blanked, and title and
            // description always come from the item.
            this.this$0.removeDialog(3);
            this.this$0.clearTrackInfo();
            this.this$0.trackInfoTitle = this.val$item.title;
            if (trackInfo != null) {
                this.this$0.trackInfoArtist = trackInfo.artist;
                this.this$0.trackInfoAlbum = trackInfo.album;
                this.this$0.trackInfoYear = trackInfo.year;
            }
            else {
                this.this$0.trackInfoArtist = "";
                this.this$0.trackInfoAlbum = "";
                this.this$0.trackInfoYear = "";
            }
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
            this.this$0.refreshTrackInfoViews();
            // Set after dialog 3 is removed and before dialog 2 is shown.
            this.this$0.showingTrackInfo = true;
            this.this$0.dismissTrackInfoLoading();
            this.this$0.showDialog(2);
        }
    }

    static final class ItemInfoShower implements Runnable {
        final Audio535643 this$0;
        final AudioItem val$item;

        ItemInfoShower(final Audio535643 this$0, final AudioItem val$item) {
            this.this$0 = this$0;
            this.val$item = val$item;
        }

        /**
         * Fallback without track info: title and description come from the item, and artist, album,
         * year and Shoutcast are blanked before dialog 2 opens.
         */
        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            this.this$0.clearTrackInfo();
            this.this$0.dismissTrackInfoLoading();
            this.this$0.trackInfoTitle = this.val$item.title;
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
            this.this$0.refreshTrackInfoViews();
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }

    static final class FailureNotice implements Runnable {
        final Audio535643 this$0;

        FailureNotice(final Audio535643 this$0) {
            this.this$0 = this$0;
        }

        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
