/*
 * Drives AudioCacheService through Robolectric's ServiceController with the same action intents
 * the pages send, and records every local broadcast it answers with. Robolectric only records
 * services started with startService, so runUntil builds and starts the four worker classes
 * itself, and only records any other service. Tests wait on broadcasts or state, then check files,
 * cache items and the download notification. Each test starts from a cleared static map registry
 * and a freshly created service. The stream server on localhost:8765 is obtained once for the
 * whole class.
 */
package com.mivorio.dev413647.app938445;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.ShoutcastServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache jobs, sent to AudioCacheService as the pages send them; its workers run as started. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action, extra key and worker class name below is built from this prefix, so it must
     * match the app's package.
     */
    static final String P = "com.mivorio.dev413647.app938445.";
    static final String EPISODE = "http://localhost:8765/files/episode-1.mp3";
    static final String SHARED = "audio_cache.dat";
    static final String PAGE = "Audio535586_cache.dat";
    /**
     * runUntil runs only these classes; any other started service, such as AudioService for
     * autoplay, is only recorded in othersStarted.
     */
    static final List<String> WORKERS = Arrays.asList(P + "FileDownloader", P + "AudioCacheLoader",
            P + "AudioCacheSaver", P + "AudioCacheUpdater");

    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * Broadcasts pile up for the whole test, and received returns the first match, so tests clear
     * the list when an earlier match would hide the one they wait for.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    final List<Intent> othersStarted = new ArrayList<>();
    /**
     * One controller per worker class, reused for later starts, as a running service instance
     * would be.
     */
    final Map<String, ServiceController<?>> workers = new HashMap<>();
    /**
     * Shared by the service and its workers, so every start command gets a new and rising id.
     */
    int startId;

    @BeforeClass
    public static void startServer() throws Exception {
        // Gets the shared stream server before any test downloads from localhost:8765.
        ShoutcastServer.shared();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted to any code that checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry of maps is static: a new process starts without it.
        AudioCacheService.putCacheMap(SHARED, null);
        AudioCacheService.putCacheMap(PAGE, null);
        IntentFilter filter = new IntentFilter();
        // IntentFilter matches exact action strings, so a broadcast whose action is not listed
        // here is never recorded.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        // A filter matches only if it lists every category of the intent, so this lets broadcasts
        // that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created but not started; each send delivers a start command.
        startService();
    }

    void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    void stopService() {
        // destroy runs onDestroy, which the restart tests wait on for a SAVED broadcast; the null
        // keeps tearDown from destroying the service twice.
        controller.destroy();
        controller = null;
    }

    /** The broadcast manager outlives the test, so its receivers go with it. */
    @After
    public void tearDown() {
        if (controller != null) {
            stopService();
        }
        // Workers are destroyed too, so their onDestroy also runs within the test.
        for (ServiceController<?> worker : workers.values()) {
            worker.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    void send(String action, String uri) {
        send(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri));
    }

    void send(Intent intent) {
        // Flags are 0, and each command gets the next startId.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the services started meanwhile (one instance per class) until done holds. */
    void runUntil(Callable<Boolean> done) throws Exception {
        // Ten-second limit for the whole wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks queued on the main looper, which delivers pending local broadcasts
            // and handler messages.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // The queue is drained each round, because one start can queue others.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (!WORKERS.contains(name)) {
                    othersStarted.add(started);
                    continue;
                }
                ServiceController<?> worker = workers.get(name);
                if (worker == null) {
                    // Built once with the first intent as its launch intent, then created.
                    worker = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), started).create();
                    workers.put(name, worker);
                }
                // Every intent, the first included, is handed over as a start command.
                worker.withIntent(started).startCommand(0, ++startId);
            }
            if (done.call()) {
                return;
            }
            // Checked only after done has failed for this round, so work that finishes right at
            // the limit still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short pause between rounds lets work on other threads move on.
            Thread.sleep(5);
        }
    }

    Intent received(String action, String filename) {
        for (Intent intent : broadcasts) {
            // Matching on the suffix lets callers say "DELETED" or the fuller
            // "AudioCache.broadcast.ERROR"; a bare "ERROR" would also match FileDownloader's
            // error.
            if (intent.getAction().endsWith(action)
                    && (filename == null || filename.equals(intent.getStringExtra(P + "extra.FILENAME")))) {
                return intent;
            }
        }
        return null;
    }

    Intent awaitBroadcast(final String action, final String filename) throws Exception {
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return received(action, filename) != null;
            }
        });
        // Looked up again, since the Callable can only answer true or false.
        return received(action, filename);
    }

    List<String> states(String key) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The FILE extra carries the uri; states come back in the order they arrived.
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                states.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return states;
    }

    boolean downloadNotificationShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null means the download notification was never posted or has been cancelled.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    File download(String uri) throws Exception {
        send("DOWNLOAD", uri);
        // Takes the first DOWNLOADED broadcast on record, so an older one would be returned at
        // once.
        return new File(awaitBroadcast("AudioCache.broadcast.DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndPlaysIt() throws Exception {
        // Wrapped as AUTOPLAY_INTENT; the service sending it after the download starts
        // AudioService, which ends up in othersStarted.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        send(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", EPISODE)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0)));
        File file = new File(awaitBroadcast("AudioCache.broadcast.DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH"));

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(EPISODE));
        assertEquals(service.getCachedFilePath(EPISODE), file.getPath());
        // The cached copy must match stubs/www/episode-1.mp3 byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/episode-1.mp3").toPath()), Files.readAllBytes(file.toPath()));
        // The autoplay start must be the first non-worker start.
        assertEquals(P + "audio.action.PLAY", othersStarted.get(0).getAction());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void secondDownloadOfACachedFileAnswersAlreadyInCache() throws Exception {
        File file = download(EPISODE);
        // Cleared so that states from the first download do not mix with the second request.
        broadcasts.clear();
        send("DOWNLOAD", EPISODE);
        Intent answer = awaitBroadcast("ALREADY_IN_CACHE", null);

        assertEquals(file.getPath(), answer.getStringExtra(P + "extra.TO_PATH"));
        // A cache hit goes straight to READY, without QUEUED or DOWNLOADING.
        assertEquals(Arrays.asList("READY"), states(EPISODE));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void anHtmlReplyIsRefusedWithAnError() throws Exception {
        // The server root answers with an HTML page, not audio.
        String page = "http://localhost:8765/";
        send("DOWNLOAD", page);
        Intent error = awaitBroadcast("AudioCache.broadcast.ERROR", null);

        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        assertFalse(service.hasCachedFile(page));
        // list returns null for a missing directory, which also fails here, so the directory must
        // exist and be empty: no partial file is left.
        assertArrayEquals(new String[0], new File(service.cacheMap.getCacheDirectory()).list());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() throws Exception {
        // Called directly, before runUntil, so FileDownloader has not run yet and the item is
        // still QUEUED.
        service.startDownload(EPISODE);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(EPISODE).state);
        service.cancelDownload(EPISODE);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return service.getCacheItem(EPISODE).state == CacheItem.CacheState.CANCELLED;
            }
        });

        // A cancelled item still has a path, but no file exists at it.
        assertFalse(new File(service.getCachedFilePath(EPISODE)).exists());
        assertNull(received("AudioCache.broadcast.DOWNLOADED", null));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = download(EPISODE);
        send("DELETE", EPISODE);
        Intent deleted = awaitBroadcast("DELETED", null);

        assertEquals(EPISODE, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(EPISODE));
    }

    @Test
    public void theMapSurvivesARestart() throws Exception {
        service.setCacheFile(SHARED);
        // There is no such file yet.
        awaitBroadcast("AudioCache.broadcast.ERROR", null);
        // These are set only after the failed load has been answered.
        service.setDownloaded(EPISODE, true);
        service.setItemValue(EPISODE, 42);
        service.setState(EPISODE, CacheItem.CacheState.PAUSED);
        // Destroying the service must save the map, which is reported with SAVED for SHARED.
        stopService();
        awaitBroadcast("AudioCacheSaver.broadcast.SAVED", SHARED);

        // Clearing the static registry makes the restarted service read the map back from its
        // file.
        AudioCacheService.putCacheMap(SHARED, null);
        startService();
        service.setCacheFile(SHARED);
        awaitBroadcast("AudioCache.broadcast.LOADED", SHARED);

        CacheItem item = service.getCacheItem(EPISODE);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(42, item.value);
    }

    @Test
    public void mergeCacheFoldsAPageFileIntoTheSharedOneOnce() throws Exception {
        // The page file is written directly with the saver's writeMap, without going through any
        // service.
        AudioCacheMap pageMap = new AudioCacheMap(null);
        pageMap.setItemValue(EPISODE, 7);
        AudioCacheSaver.writeMap(app, PAGE, pageMap);
        service.setCacheFile(SHARED);
        // This item exists only in the shared map, so after the merge both maps' items must be
        // present.
        service.setState("http://localhost:8765/files/episode-2.mp3", CacheItem.CacheState.STOPPED);
        service.mergeCache(PAGE);
        awaitBroadcast("AudioCache.broadcast.LOADED", PAGE);
        // After loading, the merge deletes the page file; the test waits for that.
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !app.getFileStreamPath(PAGE).exists();
            }
        });

        assertEquals(7, service.getCacheItem(EPISODE).value);
        assertEquals(CacheItem.CacheState.STOPPED, service.getCacheItem("http://localhost:8765/files/episode-2.mp3").state);
        // With the page file gone and the earlier starts drained, a second merge must start no
        // service at all.
        service.mergeCache(PAGE);
        assertNull(shadowOf(app).getNextStartedService());

        stopService();
        awaitBroadcast("AudioCacheSaver.broadcast.SAVED", SHARED);
        // The saved file is read directly, so the merged value must have reached disk.
        assertEquals(7, AudioCacheLoader.readMap(app, SHARED).getItem(EPISODE).value);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // The download starts while PAGE is current, and the switch to SHARED happens before any
        // worker runs.
        service.setCacheFile(PAGE);
        service.startDownload(EPISODE);
        service.setCacheFile(SHARED);
        File file = new File(awaitBroadcast("AudioCache.broadcast.DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH"));

        assertTrue(file.exists());
        AudioCacheMap pageMap = AudioCacheLoader.readMap(app, PAGE);
        assertTrue(pageMap.hasCachedFile(EPISODE));
        assertEquals(file.getPath(), pageMap.getCachedFilePath(EPISODE));
        // The item is recorded only in PAGE's file, never in the shared map now in use.
        assertFalse(service.hasItem(EPISODE));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void aFailedDownloadForAnotherCacheFileEndsItsNotification() throws Exception {
        String page = "http://localhost:8765/";
        service.setCacheFile(PAGE);
        // The server root replies with HTML, so this download fails.
        service.startDownload(page);
        service.setCacheFile(SHARED);
        awaitBroadcast("FileDownloader.broadcast.ERROR", null);

        // The failure of another file's download must still clear pending and cancel the
        // notification.
        assertFalse(service.isPending(page));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void saveCacheNamingAnotherFileLeavesThatFilesMap() throws Exception {
        service.setCacheFile(PAGE);
        service.setItemValue(EPISODE, 7);
        // Switching files saves PAGE's map first, which the next line waits on.
        service.setCacheFile(SHARED);
        awaitBroadcast("AudioCacheSaver.broadcast.SAVED", PAGE);
        // A save naming PAGE while SHARED is current, then one with no name, which saves SHARED.
        send(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", PAGE));
        send(new Intent(P + "AudioCache.action.SAVE_CACHE"));
        awaitBroadcast("AudioCacheSaver.broadcast.SAVED", SHARED);

        // PAGE's file must still hold 7, so a save that names a file other than the current one
        // leaves that file's content unchanged.
        assertEquals(7, AudioCacheLoader.readMap(app, PAGE).getItem(EPISODE).value);
    }
}
