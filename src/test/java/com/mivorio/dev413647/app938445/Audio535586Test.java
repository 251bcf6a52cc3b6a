/*
 * Runs the shared AudioPageJobs tests on Audio535586 with a 400 by 800 dp screen, taking the
 * status and current playlist from that page's own playlist manager so the shared checks can
 * compare against them.
 */
package com.mivorio.dev413647.app938445;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio535586's jobs (AudioPageJobs), done as a user does them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class Audio535586Test extends AudioPageJobs<Audio535586> {

    public Audio535586Test() {
        super(Audio535586.class);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio535586_PlaylistManager.readStatus(device.page);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio535586_PlaylistManager.getCurrentPlaylist();
    }
}
