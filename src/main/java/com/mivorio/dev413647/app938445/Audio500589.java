/*
 * Binds the shared playlist page to Audio500589_PlaylistManager: the constructor gives the
 * superclass what it needs to build the list, and the three overrides send loading and the current
 * playlist through that manager's static methods.
 */
package com.mivorio.dev413647.app938445;

import android.content.Intent;

/**
 * Audio500589's page: its track list, built through Audio500589_PlaylistManager. A tap plays the
 * track through AudioService.
 */
public class Audio500589 extends PlaylistPage {

    public Audio500589() {
        // Arguments are taken by position, so the four track arrays must stay in file, title,
        // description, type order to match the superclass constructor.
        super(Audio500589_PlaylistManager.class, Audio500589_PlaylistManager.getActionPrefix(),
                "Audio500589/playlist_938445_413647_500589", "Audio500589_playlist.json",
                R.string.Audio500589_activity_title, R.layout.audio_list_row_audio500589,
                R.array.Audio500589_track_files, R.array.Audio500589_track_titles,
                R.array.Audio500589_track_descriptions, R.array.Audio500589_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return Audio500589_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio500589_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio500589_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
