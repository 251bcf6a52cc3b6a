/*
 * Runs one audio page's user-level jobs as JUnit tests under Robolectric. setUp builds a fresh
 * AudioPageTestSupport, takes the AudioService it binds and opens the page, then reads the page's
 * track arrays from resources named after the page class. Each test acts through the support's
 * tap, click, menu, context and answer helpers, which also drain posted work and started services,
 * and then checks the player, the views, toasts or the intents started. A subclass supplies the
 * page class and two hooks into its PlaylistManager. tearDown has the support close the page and
 * the services so that the next test starts clean.
 */
package com.mivorio.dev413647.app938445;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import server.ShoutcastServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of an audio page whose list holds asset tracks, then a server file and the live stream,
 * done as a user does them: taps, buttons, menus, rotation. A page's test class names the page and
 * its PlaylistManager's state.
 */
abstract class AudioPageJobs<T extends Activity> {

    /**
     * The page class, used to build the activity and to prefix the resource and file names the
     * tests read.
     */
    private final Class<T> type;
    /**
     * Rebuilt for each test; its page field must be reassigned whenever a test opens a new page,
     * because every helper acts on that field.
     */
    AudioPageTestSupport device;
    /**
     * Controller of the page in view; tests that rebuild or recreate the page replace it.
     */
    ActivityController<T> controller;
    /**
     * The single AudioService instance the support creates and binds, so its state is what the
     * page controls.
     */
    AudioService player;
    /** The page's track arrays: titles, descriptions and files (assets under audio/, then URLs). */
    String[] titles;
    String[] descriptions;
    String[] files;
    /** The rows of the server file and of the live stream. */
    int remote;
    int live;

    AudioPageJobs(Class<T> type) {
        this.type = type;
    }

    /** The status the page's PlaylistManager keeps. */
    abstract PlaylistStatus managerStatus();

    /** The list in the page's PlaylistManager's slot. */
    abstract Playlist managerPlaylist();

    @Before
    public void setUp() throws Exception {
        // The support must exist before the page opens, because its constructor registers the
        // media, the MediaStore and the service bindings that the page's start relies on.
        device = new AudioPageTestSupport();
        // service() returns the instance the constructor already created when it bound the player,
        // so this is the same object the page talks to.
        player = device.service(AudioService.class);
        controller = device.start(type);
        titles = array("titles");
        descriptions = array("descriptions");
        files = array("files");
        remote = Arrays.asList(array("types")).indexOf("remote");
        live = Arrays.asList(array("types")).indexOf("live");
    }

    @After
    public void tearDown() {
        device.tearDown();
    }

    /**
     * For a page class named X, array("files") reads the string array resource X_track_files.
     * getIdentifier gives 0 when no such array exists, and getStringArray then throws, so setUp
     * fails.
     */
    private String[] array(String name) {
        String id = type.getSimpleName() + "_track_" + name;
        return device.app.getResources().getStringArray(device.app.getResources().getIdentifier(id, "array", device.app.getPackageName()));
    }

    /**
     * Robolectric's record of the latest toast text, or null when none has been shown since the
     * last reset.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The cache service's record for a URI; it is read afresh on each call, so polling through
     * runUntil sees updates from the background download.
     */
    CacheItem cached(String uri) {
        return device.service(AudioCacheService.class).getCacheItem(uri);
    }

    @Test
    public void listShowsThePagesTracks() {
        // The adapter holds exactly the page's tracks, and before any tap the player bar shows no
        // track.
        assertEquals(titles.length, ((RecyclerView) device.page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], device.rowText(i, R.id.row_title));
            assertEquals(descriptions[i], device.rowText(i, R.id.row_description));
        }
        assertEquals("No track", device.text(R.id.track_title));
    }

    /** A page opened for a track (the AutoPlayTrack extra) plays it once the player is free. */
    @Test
    public void openedForATrackItPlaysIt() {
        // The page from setUp is closed first so that only one page of this type is alive when the
        // new one is built.
        controller.pause().stop().destroy();
        // Track 1 is passed in the extra, so the assertions expect titles[1].
        controller = Robolectric.buildActivity(type, new Intent(device.app, type).putExtra("AutoPlayTrack", 1)).setup();
        device.page = controller.get();
        try {
            // run starts the PLAY intent the page sent and drains the posted work, after which
            // playback should have begun.
            device.run();
            assertTrue(player.isPlaying());
            assertEquals(titles[1], device.text(R.id.track_title));
        } finally {
            // The support ends the page it opened; this one is ended here.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void tapPlaysTheTrack() {
        device.tap(1);
        assertTrue(player.isPlaying());
        assertEquals(titles[1], device.text(R.id.track_title));
        // Every known file reports TRACK_MILLIS, which is 180000 ms, shown as 3:00.
        assertEquals("3:00", device.text(R.id.time_total));
        assertTrue(device.shown(R.id.pause));
        assertFalse(device.shown(R.id.play));
        assertEquals("Playing", device.rowText(1, R.id.row_state));
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        device.tap(0);
        device.click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(device.shown(R.id.play));
        device.click(R.id.play);
        assertTrue(player.isPlaying());
        device.click(R.id.next);
        assertEquals(titles[1], device.text(R.id.track_title));
        device.click(R.id.prev);
        assertEquals(titles[0], device.text(R.id.track_title));
        SeekBar bar = (SeekBar) device.page.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 75000 ms is 1
        // minute 15 seconds, so the time should read 1:15.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 75000, true);
        device.run();
        // Allows under a second of drift, because the player clock may have moved on after the
        // seek.
        assertTrue(player.getPosition() - 75000 < 1000);
        assertEquals("1:15", device.text(R.id.time_current));
    }

    @Test
    public void timeBlinksWhilePaused() {
        device.tap(0);
        device.click(R.id.pause);
        // seen[0] records a hidden time and seen[1] a shown one. Four half-second steps cover two
        // seconds, so while paused the time must be seen both hidden and shown.
        boolean[] seen = new boolean[2];
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen[device.shown(R.id.time_current) ? 1 : 0] = true;
        }
        assertArrayEquals(new boolean[] {true, true}, seen);
        device.click(R.id.play);
        // Once play resumes, the time must be visible again after 1.5 s, whatever phase the
        // blinking was in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(device.shown(R.id.time_current));
    }

    /**
     * Color of the PorterDuff filter on an indicator; the cast fails if the view has no such
     * filter.
     */
    int tint(int id) {
        return ((PorterDuffColorFilter) ((ImageView) device.page.findViewById(id)).getColorFilter()).getColor();
    }

    /** Whether the options menu, as it opens, shows this entry checked. */
    boolean checked(int id) {
        // A fresh menu is created and prepared as the framework does when the menu opens, so the
        // result reflects the page's kept state rather than the toolbar's current menu.
        Menu menu = new MenuBuilder(device.page);
        device.page.onCreateOptionsMenu(menu);
        device.page.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
        // Captured before any change, as the color of an indicator that is off.
        int off = tint(R.id.indicator_shuffle);
        device.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        device.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        // After both buttons are pressed, the two indicators must share one "on" color that
        // differs from off.
        int on = tint(R.id.indicator_shuffle);
        assertTrue(on != off);
        assertEquals(on, tint(R.id.indicator_repeat));
        // Switches repeat from the current track to all tracks; the tap that follows makes the
        // player take both modes.
        device.menu(R.id.repeat_mode_all);
        device.tap(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        // The page is closed and opened again, so the checked entries and the tint must come from
        // kept state and not from the earlier page's views.
        controller.pause().stop().destroy();
        controller = device.start(type);
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
        assertEquals(on, tint(R.id.indicator_shuffle));
        device.menu(R.id.shuffle_mode_off);
        assertEquals(off, tint(R.id.indicator_shuffle));
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void shareNowPlaying() {
        device.menu(R.id.share);
        // With no track chosen, the shared text carries no title.
        assertEquals("Listening to Radio and Pages", shadowOf(device.page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        device.tap(remote);
        device.menu(R.id.share);
        Intent sent = shadowOf(device.page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // For a server file, the shared text adds the title and the file's URL.
        assertEquals("Listening to " + titles[remote] + " " + files[remote], sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // The slot's list before the refresh; afterwards the slot must hold a different object and
        // the status must be SAVED.
        Playlist before = managerPlaylist();
        device.menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, managerStatus());
        assertTrue(before != managerPlaylist());
        assertEquals(titles[live], device.rowText(live, R.id.row_title));
        // Once the refresh has ended, the refresh entry has no action view left.
        assertNull(((Toolbar) device.page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView());
    }

    /** A list that comes back in another order keeps the playing track current. */
    @Test
    public void aReorderedListKeepsThePlayingTrack() throws Exception {
        // Playing a track and closing the page makes it save a playlist file named after the page
        // class; run lets that save finish.
        device.tap(0);
        controller.pause().stop().destroy();
        device.run();
        File file = device.app.getFileStreamPath(type.getSimpleName() + "_playlist.json");
        // Only the tracks array is reversed; the file's other keys are written back unchanged.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        JSONArray tracks = saved.getJSONArray("tracks");
        JSONArray reversed = new JSONArray();
        for (int i = tracks.length() - 1; i >= 0; i--) {
            reversed.put(tracks.get(i));
        }
        Files.write(file.toPath(), saved.put("tracks", reversed).toString().getBytes("UTF-8"));
        // The new page reads the reversed file. Track 0 now comes last, with track 1 just before
        // it, so prev gives titles[1] only if the current track followed track 0 rather than
        // staying at position 0.
        controller = Robolectric.buildActivity(type).setup();
        device.page = controller.get();
        try {
            device.run();
            device.click(R.id.prev);
            assertEquals(titles[1], device.text(R.id.track_title));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void stopEndsPlayback() {
        device.tap(0);
        device.menu(R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(device.shown(R.id.play));
        assertFalse(device.shown(R.id.pause));
        // Stopping resets the shown position to 0:00 and brings the play button back.
        assertEquals("0:00", device.text(R.id.time_current));
    }

    @Test
    @Config(qualifiers = "w320dp-h380dp")
    public void goToCurrentTrackShowsIt() {
        device.menu(R.id.goto_current_track);
        assertEquals("There is no current track", toast());
        device.tap(1);
        // Starting from track 1, the loop clicks next live-1 times; with live at 5, for example,
        // it clicks four times and reaches track 5. This needs next to move one row at a time.
        for (int row = 1; row < live; row++) {
            device.click(R.id.next);
        }
        // Cleared so that the final null check sees only toasts from the jump itself.
        ShadowToast.reset();
        LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) device.page.findViewById(R.id.recycler)).getLayoutManager();
        assertTrue(rows.findLastCompletelyVisibleItemPosition() < live);
        device.menu(R.id.goto_current_track);
        assertEquals(live, rows.findLastCompletelyVisibleItemPosition());
        assertNull(toast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The artist, album and year come from the ID3 frames the support read from the asset
        // file.
        device.context(0, "Track info");
        assertEquals(titles[0], device.info(R.id.title_text));
        assertEquals("The Examples", device.info(R.id.artist_text));
        assertEquals("First Light", device.info(R.id.album_text));
        assertEquals("2019", device.info(R.id.year_text));
        assertEquals(descriptions[0], device.info(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatusUnlessItHasNone() throws Exception {
        ShoutcastServer server = ShoutcastServer.shared();
        device.context(live, "Track info");
        // For the live stream, the title ends with the song the server reports, and the status
        // shows listener counts and the bitrate; the failure message is the status text itself.
        assertTrue(device.info(R.id.title_text).endsWith("The Examples - Night Drive"));
        String status = device.info(R.id.shoutcast_text);
        assertTrue(status, status.matches("(?s).*Listeners: \\d+ \\(\\d+ unique\\).*") && status.contains("Bitrate: 16 kbit/s"));

        // With the status page private, the dialog falls back to the row title and hides the
        // status view. The finally block makes the page public again for later tests.
        server.setStatusPagePublic(false);
        try {
            device.answer(DialogInterface.BUTTON_POSITIVE);
            device.context(live, "Track info");
            assertEquals(titles[live], device.info(R.id.title_text));
            assertEquals("", device.info(R.id.shoutcast_text));
        } finally {
            server.setStatusPagePublic(true);
        }
        // The server is not asked again: its status stays unknown.
        device.answer(DialogInterface.BUTTON_POSITIVE);
        device.context(live, "Track info");
        assertEquals("", device.info(R.id.shoutcast_text));
    }

    @Test
    public void infoDialogIsShownAgainAfterRotation() throws Exception {
        // recreate stands in for a rotation; run lets the restore work posted by the new page
        // finish.
        device.context(1, "Track info");
        assertEquals(titles[1], device.info(R.id.title_text));
        controller.recreate();
        device.page = controller.get();
        device.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog on show must be the restored one, owned by the new page and still holding
        // track 1's title.
        assertEquals(device.page, dialog.getOwnerActivity());
        assertEquals(titles[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    /** A lookup of an asset's tags that a rotation interrupts, while the list loads again, runs once more. */
    @Test
    public void anAssetLookupInARotationRunsAgain() throws Exception {
        // An executor that drops its tasks keeps the tag lookup from ever running, so it is still
        // pending when the page is recreated. The real executor is put back first, so the repeated
        // lookup can finish, and info waits for it.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        device.context(0, "Track info");
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        controller.recreate();
        device.page = controller.get();
        assertEquals(titles[0], device.info(R.id.title_text));
    }

    /** The default sound of the type is the MediaStore entry of the row's copy in the type's folder. */
    void assertSoundIs(int type, String folder, int row) throws Exception {
        ContentValues entry = device.mediaStore.rows.get(RingtoneManager.getActualDefaultRingtoneUri(device.app, type));
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), new File(files[row]).getName());
        assertEquals(copy.getPath(), entry.getAsString(MediaStore.MediaColumns.DATA));
        try (InputStream in = device.app.getAssets().open(files[row])) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmAsksPermissionsThenSetsTheSound() throws Exception {
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        AppOpsManager appOps = device.app.getSystemService(AppOpsManager.class);
        // Write settings starts out refused, so after the confirm dialog the page must send the
        // user to the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        device.context(0, "Set as ringtone");
        device.answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(device.page).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The user allows it in the settings screen and comes back.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Hands the settings screen's result back to the page, which then asks for storage
        // permission.
        shadowOf(device.page).receiveResult(settings, 0, null);
        assertArrayEquals(new String[] {write}, shadowOf(device.page).getLastRequestedPermission().requestedPermissions);
        shadowOf(device.app).grantPermissions(write);
        // The grant is reported with request code 1, as the system would report it to the page.
        device.page.onRequestPermissionsResult(1, new String[] {write}, new int[] {PackageManager.PERMISSION_GRANTED});
        device.run();
        assertSoundIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, 0);

        // With both permissions held, the notification and alarm sounds are set at once, without
        // any dialog.
        device.context(0, "Set as notification sound");
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, 0);
        device.context(0, "Set as alarm sound");
        assertSoundIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, 0);
    }

    @Test
    public void liveStreamCannotBeSetAsASound() {
        // Storage permission is granted, so the only reason left to refuse is that the row is the
        // live stream; no default alarm may be set.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.context(live, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareATrack() {
        device.context(0, "Share");
        Intent sent = shadowOf(device.page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // For an asset, the shared text carries only the title, with no file appended.
        assertEquals("Listening to " + titles[0], sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndDeleteFromTheContextMenu() throws Exception {
        device.context(remote, "Download");
        // The download runs off the main thread, so the test polls; the cached file must equal the
        // file the server serves.
        device.runUntil(() -> cached(files[remote]).downloaded);
        File file = new File(device.service(AudioCacheService.class).getCachedFilePath(files[remote]));
        File served = new File("stubs/www", new File(files[remote]).getName());
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(file.toPath()));

        device.context(remote, "Delete downloaded file");
        // Deleting must both remove the file and clear the downloaded flag.
        device.runUntil(() -> !file.exists() && !cached(files[remote]).downloaded);
    }

    @Test
    public void cancelDownloadFromTheContextMenu() throws Exception {
        // The downloader takes one file at a time: while it takes the live stream, the file waits.
        AudioCacheService cache = device.service(AudioCacheService.class);
        // The live stream never ends, so its download stays DOWNLOADING until it is cancelled and
        // blocks the queue meanwhile.
        cache.startDownload(files[live]);
        device.runUntil(() -> cached(files[live]).state == CacheItem.CacheState.DOWNLOADING);
        device.context(remote, "Download");
        // The server file is cancelled while it still waits, so it must end CANCELLED with no file
        // written. The live download is then cancelled so nothing is left running.
        device.context(remote, "Cancel download");
        cache.cancelDownload(files[live]);
        device.runUntil(() -> cached(files[remote]).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cached(files[remote]).downloaded);
        assertFalse(new File(cache.getCachedFilePath(files[remote])).exists());
        device.runUntil(() -> cached(files[live]).state == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void startForgetsADownloadWhoseFileIsGone() throws Exception {
        device.context(remote, "Download");
        device.runUntil(() -> cached(files[remote]).downloaded);
        // The cached file is removed without going through the cache service.
        assertTrue(new File(device.service(AudioCacheService.class).getCachedFilePath(files[remote])).delete());
        // Stopping and restarting the page must make it notice the missing file and clear the
        // downloaded flag.
        controller.pause().stop();
        controller.restart().resume();
        device.runUntil(() -> !cached(files[remote]).downloaded);
    }

    @Test
    public void downloadAndPlay() throws Exception {
        device.context(remote, "Download and play");
        device.runUntil(() -> player.isPlaying());
        assertTrue(cached(files[remote]).downloaded);
        // The player must play the downloaded copy, not stream the URL.
        assertFalse(player.isStreaming());
        assertEquals(titles[remote], device.text(R.id.track_title));
    }

    @Test
    public void rewindFromTheContextMenu() {
        device.tap(0);
        // Idling the main looper for 30 s moves the player's clock on by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(player.getPosition() >= 30000);
        device.context(0, "Rewind");
        // Rewind brings the position back to under a second, and the shown time to 0:00.
        assertTrue(player.getPosition() < 1000);
        assertEquals("0:00", device.text(R.id.time_current));
    }
}
