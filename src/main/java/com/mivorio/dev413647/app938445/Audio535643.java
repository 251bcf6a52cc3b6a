package com.mivorio.dev413647.app938445;

import android.content.Intent;

/**
 * Audio535643's page: its track list, built through Audio535643_PlaylistManager. A tap plays the
 * track through AudioService; a row's "Track info" shows the track's tags, or the live stream's
 * statistics, in dialog 2 after dialog 3 while they are fetched (Audio535643$16 to $19).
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
        return new Audio535643$16(this, track);
    }

    @Override
    AudioInfoListener createTagsListener(AudioItem track) {
        return new Audio535643$17(this, track);
    }

    @Override
    Runnable createItemInfoShower(AudioItem track) {
        return new Audio535643$18(this, track);
    }

    @Override
    Runnable createFailureNotice() {
        return new Audio535643$19(this);
    }
}
