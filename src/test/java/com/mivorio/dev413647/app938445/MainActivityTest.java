/*
 * Checks that the launcher lists every page with its title and opens the tapped one, and that the
 * up button on a page goes back to it.
 */
package com.mivorio.dev413647.app938445;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEveryPageAndOpensTheTappedOne() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        // PAGES and PAGE_TITLES are parallel arrays, so entry i must show title i and open class
        // i.
        assertEquals(MainActivity.PAGES.length, list.getAdapter().getCount());
        for (int i = 0; i < MainActivity.PAGES.length; i++) {
            assertEquals(launcher.getString(MainActivity.PAGE_TITLES[i]), list.getAdapter().getItem(i));
            // Each click starts exactly one activity, which getNextStartedActivity takes off the
            // queue before the next iteration.
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(MainActivity.PAGES[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void upFromAPageReturnsToTheLauncher() {
        Website736537 page = Robolectric.buildActivity(Website736537.class).setup().get();
        // clickMenuItem returns true only when the page handles the home item.
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The up intent carries CLEAR_TOP, and the page finishes itself as well.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.isFinishing());
    }
}
