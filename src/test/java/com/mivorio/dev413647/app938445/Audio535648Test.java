package com.mivorio.dev413647.app938445;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio535648's jobs (AudioPageJobs), done as a user does them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class Audio535648Test extends AudioPageJobs<Audio535648> {

    public Audio535648Test() {
        super(Audio535648.class);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio535648_PlaylistManager.getStatus(device.page);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio535648_PlaylistManager.getCurrentPlaylist();
    }
}
