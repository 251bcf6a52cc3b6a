/*
 * Runs WebPageTest's shared checks on Website736537 with its own content URL. It adds this page's
 * own link handling: an ordinary https link stays in the WebView with nothing started, and an
 * smsto: link opens a message to that number.
 */
package com.mivorio.dev413647.app938445;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Website736537Test extends WebPageTest {

    @Override
    Class<? extends MivorioActivity> pageClass() {
        return Website736537.class;
    }

    @Override
    int contentUrl() {
        return R.string.Website736537_webview_content;
    }

    @Test
    public void keepsWebLinksInItsWebViewAndWritesSms() {
        assertFalse(follow("https://www.example.org/"));
        assertNull(nextStarted());
        assertTrue(follow("smsto:5550100"));
        assertStarted(Intent.ACTION_SENDTO, "smsto:5550100");
    }
}
