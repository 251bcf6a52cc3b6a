package com.mivorio.dev413647.app938445;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Audio535642's jobs (AudioPageJobs): morning theme, jingle, episode 1 and the live stream. */
public class Audio535642Test extends AudioPageJobs<Audio535642> {

    public Audio535642Test() {
        super(Audio535642.class, "Morning Radio", R.array.Audio535642_track_titles,
                R.array.Audio535642_track_files, R.array.Audio535642_track_descriptions);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio535642_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio535642_PlaylistManager.readStatus(device.page);
    }

    /** Beside the tags, the dialog shows the track's description. */
    @Override
    @Test
    public void trackInfoOfATaggedFileShowsItsTags() throws Exception {
        super.trackInfoOfATaggedFileShowsItsTags();
        assertEquals(descriptions[0], device.info(R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileThatCannotBeOpenedSaysSo() {
        ((TrackAdapter) ((RecyclerView) device.page.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "missing.mp3";
        device.context(1, "Track info");
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A page opened for a track (the AutoPlayTrack extra) plays it once the player is free. */
    @Test
    public void openedForATrackItPlaysIt() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio535642.class,
                new Intent(device.app, Audio535642.class).putExtra("AutoPlayTrack", 1)).setup();
        device.page = controller.get();
        device.run();
        assertTrue(player.isPlaying());
        assertEquals(titles[1], device.text(R.id.track_title));
    }
}
