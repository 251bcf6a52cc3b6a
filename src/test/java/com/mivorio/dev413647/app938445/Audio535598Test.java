/*
 * Runs the shared AudioPageJobs tests on Audio535598 through that page's playlist manager. It adds
 * one case: a track whose file cannot be opened must still show info taken from its own entry in
 * the list.
 */
package com.mivorio.dev413647.app938445;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** Audio535598's jobs (AudioPageJobs), done as a user does them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class Audio535598Test extends AudioPageJobs<Audio535598> {

    public Audio535598Test() {
        super(Audio535598.class);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio535598_PlaylistManager.readStatus(device.page);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio535598_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * The first item's uri is swapped through the adapter before the menu opens, so the tag lookup
     * fails; the dialog then falls back to the listed title and description with a blank artist.
     */
    @Test
    public void trackInfoOfAFileThatCannotBeOpenedShowsTheTracksOwn() throws Exception {
        ((TrackAdapter) ((RecyclerView) device.page.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.mp3";
        device.context(0, "Track info");
        assertEquals(titles[0], device.info(R.id.title_text));
        assertEquals(descriptions[0], device.info(R.id.description_text));
        assertEquals("", device.info(R.id.artist_text));
    }
}
