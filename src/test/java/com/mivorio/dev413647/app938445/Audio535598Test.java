package com.mivorio.dev413647.app938445;

/** Audio535598's jobs (AudioPageJobs): evening theme, jingle, episode 2 and the live stream. */
public class Audio535598Test extends AudioPageJobs<Audio535598> {

    public Audio535598Test() {
        super(Audio535598.class, "Evening Radio", R.array.Audio535598_track_titles,
                R.array.Audio535598_track_files, R.array.Audio535598_track_descriptions);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio535598_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio535598_PlaylistManager.readStatus(device.page);
    }
}
