/*
 * Runs the shared AudioPageJobs tests on Audio535648, whose manager reports status through
 * getStatus rather than readStatus. The tap test is extended so that it checks the foreground
 * notification twice, once on a first start and again after the page is torn down and started
 * fresh. In both cases the notification's content intent must open this page with the
 * fromNotification flag.
 */
package com.mivorio.dev413647.app938445;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio535648's jobs (AudioPageJobs), done as a user does them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class Audio535648Test extends AudioPageJobs<Audio535648> {

    public Audio535648Test() {
        super(Audio535648.class);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio535648_PlaylistManager.getStatus(device.page);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio535648_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * The notification of what plays opens the page, with its list as expanded at the first start
     * and as loaded from its file at the next.
     */
    @Test
    @Override
    public void tapPlaysTheTrack() {
        super.tapPlaysTheTrack();
        assertNotificationOpensThePage();
        // The playlist object from the first start is kept so it can be compared by identity after
        // the restart.
        Playlist expanded = player.getPlaylist();
        device.menu(R.id.stop);
        // Playback is stopped first, then the activity goes through pause, stop and destroy in
        // lifecycle order before a new controller starts.
        controller.pause().stop().destroy();
        controller = device.start(Audio535648.class);
        device.tap(0);
        // An identity check: the restarted page must hand the player a different Playlist object,
        // even if its contents are equal.
        assertNotSame(expanded, player.getPlaylist());
        assertNotificationOpensThePage();
    }

    private void assertNotificationOpensThePage() {
        // The most recent notification the player service put in the foreground; it would be null
        // if none had been shown.
        Notification shown = shadowOf(player).getLastForegroundNotification();
        // getSavedIntent reads the intent inside the PendingIntent without sending it.
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Audio535648.class.getName(), opened.getComponent().getClassName());
        // The default of false makes a missing extra fail the check.
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }
}
