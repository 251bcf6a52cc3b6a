package com.mivorio.dev413647.app938445;

import android.content.Intent;

/**
 * Audio535641's page: its track list, built through Audio535641_PlaylistManager. A tap plays the
 * track through AudioService; a row's "Track info" shows the track's tags, or the live stream's
 * statistics, in dialog 2 after dialog 3 while they are fetched (Audio535641$16 to $19).
 */
public class Audio535641 extends TrackInfoPage {

    public Audio535641() {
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
        return Audio535641_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio535641_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ShoutcastMetadataTask.DialogResultListener createStatusListener(AudioItem track) {
        return new Audio535641$16(this, track);
    }

    @Override
    AudioInfoListener createTagsListener(AudioItem track) {
        return new Audio535641$17(this, track);
    }

    @Override
    Runnable createItemInfoShower(AudioItem track) {
        return new Audio535641$18(this, track);
    }

    @Override
    Runnable createFailureNotice() {
        return new Audio535641$19(this);
    }
}
