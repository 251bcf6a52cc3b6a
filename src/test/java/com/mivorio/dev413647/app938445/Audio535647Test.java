/*
 * Runs the shared AudioPageJobs tests on Audio535647 through that page's playlist manager. The
 * shared asset test is replaced, because this page's asset has no tags, and a test is added for
 * the remote track, whose file served from localhost does carry tags. Fields such as titles,
 * descriptions and remote come from the base class.
 */
package com.mivorio.dev413647.app938445;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** Audio535647's jobs (AudioPageJobs), done as a user does them; its one asset has no tags. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class Audio535647Test extends AudioPageJobs<Audio535647> {

    public Audio535647Test() {
        super(Audio535647.class);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio535647_PlaylistManager.readStatus(device.page);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio535647_PlaylistManager.getCurrentPlaylist();
    }

    /** The page's one asset has no tags: its info is the track's own title and description. */
    @Test
    @Override
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        device.context(0, "Track info");
        assertEquals(titles[0], device.info(R.id.title_text));
        // A blank artist shows that no tags were read and the listed entry filled the dialog.
        assertEquals("", device.info(R.id.artist_text));
        assertEquals(descriptions[0], device.info(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheServerFileShowsItsTags() throws Exception {
        // remote is the list position of the track served over HTTP.
        device.context(remote, "Track info");
        assertEquals(titles[remote], device.info(R.id.title_text));
        // These values are the server file's own tags; the title and description still come from
        // the list.
        assertEquals("Example Podcast", device.info(R.id.artist_text));
        assertEquals("Season One", device.info(R.id.album_text));
        assertEquals("2021", device.info(R.id.year_text));
        assertEquals(descriptions[remote], device.info(R.id.description_text));
    }
}
