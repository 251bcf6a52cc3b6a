/*
 * Checks Custompage872605 through the shared WebPageTest base, which needs only the page class and
 * the string resource holding its content URL.
 */
package com.mivorio.dev413647.app938445;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Custompage872605Test extends WebPageTest {

    @Override
    Class<? extends MivorioActivity> pageClass() {
        return Custompage872605.class;
    }

    @Override
    int contentUrl() {
        return R.string.Custompage872605_webview_content;
    }

    @Test
    public void handsLinksThatAreNotItsOwnToAnOutsideApp() {
        // follow returns false for links inside the page's own asset folder, which the page keeps,
        // and returns true for any other link, which it passes to an outside app as ACTION_VIEW.
        // The second case shows that an uppercase scheme is lowercased in the intent that gets
        // started.
        assertFalse(follow("file:///android_asset/Custompage872605/more.html"));
        assertTrue(follow("HTTPS://www.example.com/"));
        assertStarted(Intent.ACTION_VIEW, "https://www.example.com/");
        assertTrue(follow("sms:5550100"));
        assertStarted(Intent.ACTION_VIEW, "sms:5550100");
    }

    @Test
    public void opensItsNavigationPageFromTheAssets() {
        // The navigation-page extra is a path that is resolved against the page's asset folder.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custompage872605.class)
            .putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, "/more.html");
        Custompage872605 other = Robolectric.buildActivity(Custompage872605.class, intent).setup().get();
        assertEquals("file:///android_asset/Custompage872605/more.html", shadowOf(other.webView).getLastLoadedUrl());
    }
}
