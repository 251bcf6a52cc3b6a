/*
 * Runs the shared AudioPageJobs tests on Audio535652 through that page's playlist manager. It adds
 * the case of a packaged asset path that does not exist: the dialog shows the track as it is
 * listed, and no toast appears.
 */
package com.mivorio.dev413647.app938445;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Audio535652's jobs (AudioPageJobs), done as a user does them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class Audio535652Test extends AudioPageJobs<Audio535652> {

    public Audio535652Test() {
        super(Audio535652.class);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio535652_PlaylistManager.readStatus(device.page);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio535652_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheTrackAsListed() throws Exception {
        RecyclerView list = (RecyclerView) device.page.findViewById(R.id.recycler);
        ((TrackAdapter) list.getAdapter()).getItem(1).uri = "audio/missing.mp3";
        device.context(1, "Track info");
        assertEquals(titles[1], device.info(R.id.title_text));
        assertEquals("", device.info(R.id.artist_text));
        assertEquals(descriptions[1], device.info(R.id.description_text));
        // Unlike Audio535642, a failed lookup here raises no toast.
        assertNull(toast());
    }
}
