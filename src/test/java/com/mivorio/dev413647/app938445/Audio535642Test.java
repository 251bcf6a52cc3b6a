/*
 * Runs the shared AudioPageJobs tests on Audio535642 through that page's playlist manager. It adds
 * the case of a track whose file cannot be opened: the page answers with a toast and leaves no
 * info dialog open.
 */
package com.mivorio.dev413647.app938445;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Audio535642's jobs (AudioPageJobs), done as a user does them, and the slips mended in it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class Audio535642Test extends AudioPageJobs<Audio535642> {

    public Audio535642Test() {
        super(Audio535642.class);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio535642_PlaylistManager.readStatus(device.page);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio535642_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void trackInfoOfAFileThatCannotBeOpenedSaysSo() {
        ((TrackAdapter) ((RecyclerView) device.page.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "missing.mp3";
        device.context(1, "Track info");
        assertEquals("Unable to get track info", toast());
        // getLatestDialog must not be null here, so a dialog has to have been opened on the way
        // and then closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
