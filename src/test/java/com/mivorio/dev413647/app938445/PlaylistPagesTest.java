/*
 * Runs the same two checks on each of four page activities, named in pages() and loaded by
 * reflection from this package. Each test gets a fresh AudioPageTestSupport in setUp and releases
 * it in tearDown. The expected titles come from a string array resource named after the page.
 * titles() resolves that resource through device.page, so a test may call it only after a page has
 * been put on device.page.
 */
package com.mivorio.dev413647.app938445;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list and tap jobs of the four pages built on PlaylistPage. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class PlaylistPagesTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        // Each inner array is the one constructor argument of a run. The "{0}" name labels the run
        // with it, for example "tapPlaysTheTrack[Audio535641]".
        return Arrays.asList(new Object[][] {{"Audio535595"}, {"Audio535641"}, {"Audio535643"}, {"Audio500589"}});
    }

    final Class<? extends Activity> type;
    AudioPageTestSupport device;

    public PlaylistPagesTest(String page) throws Exception {
        // A name with no such class makes Class.forName throw. A class that is not an Activity
        // makes asSubclass throw. Either way a mistyped entry fails at construction, before any
        // test body runs.
        type = Class.forName(getClass().getPackage().getName() + "." + page).asSubclass(Activity.class);
    }

    @Before
    public void setUp() throws Exception {
        device = new AudioPageTestSupport();
    }

    @After
    public void tearDown() {
        device.tearDown();
    }

    String[] titles() {
        // For Audio535595 this looks up the array "Audio535595_track_titles". getIdentifier gives
        // 0 when no such array exists, and getStringArray(0) then throws.
        return device.page.getResources().getStringArray(device.page.getResources().getIdentifier(
                type.getSimpleName() + "_track_titles", "array", device.page.getPackageName()));
    }

    @Test
    public void opensFromTheLauncherAndShowsItsTracks() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The clicked position is the page class's index in MainActivity.PAGES. indexOf gives -1
        // when the class is not listed.
        shadowOf(launcher.getListView()).performItemClick(Arrays.asList(MainActivity.PAGES).indexOf(type));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // The page is built from the very intent the launcher started, so whatever the launcher
        // put into it reaches the page.
        device.page = Robolectric.buildActivity(type, started).setup().get();
        device.run();
        String[] titles = titles();
        // The recycler must hold exactly one row per title, and row i must show titles[i], so
        // order matters as well as count.
        assertEquals(titles.length, ((RecyclerView) device.page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], device.rowText(i, R.id.row_title));
        }
    }

    @Test
    public void tapPlaysTheTrack() {
        device.start(type);
        // Row 1 is the second track. Player title and row state are both checked against that same
        // index.
        device.tap(1);
        AudioService player = device.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(titles()[1], player.getCurrentItem().title);
        assertEquals("Playing", device.rowText(1, R.id.row_state));
    }
}
