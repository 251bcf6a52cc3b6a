package com.mivorio.dev413647.app938445;

import android.content.Intent;

/**
 * Audio535595's page: its track list, built through Audio535595_PlaylistManager. A tap plays the
 * track through AudioService; a row's "Track info" shows the track's tags, or the live stream's
 * statistics, in dialog 2 after dialog 3 while they are fetched (Audio535595$16 to $19).
 */
public class Audio535595 extends TrackInfoPage {

    public Audio535595() {
        super(Audio535595_PlaylistManager.class, Audio535595_PlaylistManager.getActionPrefix(),
                "Audio535595/playlist_938445_413647_535595", "Audio535595_playlist.json",
                R.string.Audio535595_activity_title, R.layout.audio_list_row_audio535595,
                R.array.Audio535595_track_files, R.array.Audio535595_track_titles,
                R.array.Audio535595_track_descriptions, R.array.Audio535595_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return Audio535595_PlaylistManager.buildLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio535595_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio535595_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    ShoutcastMetadataTask.DialogResultListener createStatusListener(AudioItem track) {
        return new Audio535595$16(this, track);
    }

    @Override
    AudioInfoListener createTagsListener(AudioItem track) {
        return new Audio535595$17(this, track);
    }

    @Override
    Runnable createItemInfoShower(AudioItem track) {
        return new Audio535595$18(this, track);
    }

    @Override
    Runnable createFailureNotice() {
        return new Audio535595$19(this);
    }
}
