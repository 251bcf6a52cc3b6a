/*
 * Runs four "Track info" checks on each of three page activities, loaded by reflection from the
 * names in pages(). setUp starts the page through AudioPageTestSupport and keeps its
 * ActivityController, so a test can recreate the activity. Live-stream lookups reach
 * ShoutcastServer.shared() on localhost. Tests that change that shared server restore it in
 * finally, so later tests find the status page public and the default song and bitrate. The
 * per-page values say which row holds the tagged asset, whether its year or its genre is shown,
 * and which row is the live stream.
 */
package com.mivorio.dev413647.app938445;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import server.ShoutcastServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * "Track info" of the pages built on TrackInfoPage, through their helpers (StatusListener,
 * TagsListener, ItemInfoShower, FailureNotice): an asset's tags, the live stream's status, a stream
 * without a status page, a lookup lost in a restart.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class TrackInfoPagesTest {

    /** Page, its row of a tagged asset, what that row shows as its year and genre, its live stream's row. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        // Columns follow the constructor: page name, asset row, expected year text, expected genre
        // text, live-stream row. An empty expected text marks the field that page leaves blank.
        return Arrays.asList(new Object[][] {
            // Audio535595's helpers show the genre, the others the year.
            {"Audio535595", 1, "", "Ambient", 3},
            {"Audio535641", 0, "2019", "", 2},
            {"Audio535643", 0, "2019", "", 3},
        });
    }

    final Class<? extends Activity> type;
    final int assetRow;
    final String assetYear;
    final String assetGenre;
    final int liveRow;
    AudioPageTestSupport device;
    ActivityController<? extends Activity> controller;

    public TrackInfoPagesTest(String page, int assetRow, String assetYear, String assetGenre, int liveRow)
            throws Exception {
        type = Class.forName(getClass().getPackage().getName() + "." + page).asSubclass(Activity.class);
        this.assetRow = assetRow;
        this.assetYear = assetYear;
        this.assetGenre = assetGenre;
        this.liveRow = liveRow;
    }

    @Before
    public void setUp() throws Exception {
        device = new AudioPageTestSupport();
        controller = device.start(type);
    }

    @After
    public void tearDown() {
        device.tearDown();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The artist and album expected here are the same on every page; only year and genre vary
        // per page.
        assertTrue(device.context(assetRow, "Track info"));
        assertEquals("The Examples", device.info(R.id.artist_text));
        assertEquals("First Light", device.info(R.id.album_text));
        assertEquals(assetYear, device.info(R.id.year_text));
        assertEquals(assetGenre, device.info(R.id.genre_text));
        // An asset has no server status, so the SHOUTcast field must stay empty.
        assertEquals("", device.info(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
        device.context(liveRow, "Track info");
        // The expected title is joined with System.lineSeparator(), so it matches only if the page
        // joins station and song with that same separator.
        String endLine = System.lineSeparator();
        // "The Examples - Night Drive" is ShoutcastServer's default song, so this relies on other
        // tests restoring it.
        assertEquals("Live Radio" + endLine + endLine + "The Examples - Night Drive", device.info(R.id.title_text));
        String status = device.info(R.id.shoutcast_text);
        // The status is passed as the assertion message, so a failure prints it. (?s) lets .*
        // cross line breaks, and 16 kbit/s is the server's default bitrate.
        assertTrue(status, status.matches("(?s).*Listeners: \\d+ \\(\\d+ unique\\).*") && status.contains("Bitrate: 16 kbit/s"));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        ShoutcastServer server = ShoutcastServer.shared();
        // While the status page is private, /7.html answers with the station's web page, and the
        // info shows only the station title.
        server.setStatusPagePublic(false);
        try {
            device.context(liveRow, "Track info");
            assertEquals("Live Radio", device.info(R.id.title_text));
        } finally {
            server.setStatusPagePublic(true);
        }
        // The positive button of the dialog left by the failed lookup is pressed. The second
        // lookup must then show no status even though the page is public again, so the page does
        // not ask that stream's server again.
        device.answer(DialogInterface.BUTTON_POSITIVE);
        device.context(liveRow, "Track info");
        assertEquals("", device.info(R.id.shoutcast_text));
    }

    @Test
    public void aLookupLostInARestartShowsTheFailureToast() {
        // The lookup does not end before the restart.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The executor set just above drops every task, so this lookup never runs at all.
        device.context(liveRow, "Track info");
        // recreate destroys the activity while the lookup is pending. After run, the old dialog
        // must be gone and the failure toast must be shown instead.
        controller.recreate();
        device.run();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(controller.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
