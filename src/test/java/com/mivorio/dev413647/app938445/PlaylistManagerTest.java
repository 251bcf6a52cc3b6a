/*
 * Runs each page's PlaylistManager IntentService on the test thread with EXPAND, LOAD, SAVE and
 * CANCEL intents. It then checks the local broadcasts the service sent, the STATUS it wrote to its
 * shared preferences and the playlist left in its static slot. The Manager table lets a single
 * test walk all eleven managers. seed places a bare list in the slot; EXPAND then fills it from
 * the page's four resource arrays and saves it to the page's JSON file, which LOAD reads back.
 * handle registers the receiver for one intent only, so each call returns just that intent's
 * broadcasts.
 */
package com.mivorio.dev413647.app938445;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The PlaylistManagers' jobs, run with the intents the pages send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.mivorio.dev413647.app938445.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds. It is used as a LOAD max age, and a file timestamped two days back
     * counts as stale against it.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** A page's manager and its own static slot for the current playlist. */
    private static final class Manager {
        final String page;
        final Class<? extends IntentService> service;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;

        Manager(String page, Class<? extends IntentService> service, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
            this.page = page;
            this.service = service;
            this.setCurrent = setCurrent;
            this.current = current;
        }

        /**
         * For page Audio535586, kind "broadcast" and name "ERROR", this gives P +
         * "Audio535586.PlaylistManager.broadcast.ERROR".
         */
        String name(String kind, String name) {
            return P + page + ".PlaylistManager." + kind + "." + name;
        }

        /**
         * For Audio535586 this is "Audio535586_playlist.json".
         */
        String file() {
            return page + "_playlist.json";
        }
    }

    /**
     * Tests pick entries by index, and their trailing comments name the page, so the order must be
     * kept. Audio535595 uses a shared slot instead of a current one.
     */
    private static final Manager[] MANAGERS = {
        new Manager("Audio535586", Audio535586_PlaylistManager.class, Audio535586_PlaylistManager::setCurrentPlaylist, Audio535586_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio535598", Audio535598_PlaylistManager.class, Audio535598_PlaylistManager::setCurrentPlaylist, Audio535598_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio535642", Audio535642_PlaylistManager.class, Audio535642_PlaylistManager::setCurrentPlaylist, Audio535642_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio535644", Audio535644_PlaylistManager.class, Audio535644_PlaylistManager::setCurrentPlaylist, Audio535644_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio535647", Audio535647_PlaylistManager.class, Audio535647_PlaylistManager::setCurrentPlaylist, Audio535647_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio535648", Audio535648_PlaylistManager.class, Audio535648_PlaylistManager::setCurrentPlaylist, Audio535648_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio535652", Audio535652_PlaylistManager.class, Audio535652_PlaylistManager::setCurrentPlaylist, Audio535652_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio535595", Audio535595_PlaylistManager.class, Audio535595_PlaylistManager::setSharedPlaylist, Audio535595_PlaylistManager::getSharedPlaylist),
        new Manager("Audio535641", Audio535641_PlaylistManager.class, Audio535641_PlaylistManager::setCurrentPlaylist, Audio535641_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio535643", Audio535643_PlaylistManager.class, Audio535643_PlaylistManager::setCurrentPlaylist, Audio535643_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio500589", Audio500589_PlaylistManager.class, Audio500589_PlaylistManager::setCurrentPlaylist, Audio500589_PlaylistManager::getCurrentPlaylist),
    };

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Collects raw intents, so that assertions can read their actions and extras.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPagesTracks() {
        for (Manager m : MANAGERS) {
            Playlist seed = seed(m);
            // The service is created before EXPAND, so the manager can hand the expanded list to a
            // running service.
            ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
            List<Intent> sent = handle(m, expand(m));
            // The running service is handed the expanded list, not the seed.
            assertSame(m.page, m.current.get(), service.get().getPlaylist());
            service.destroy();
            // SAVE_AFTER_EXPANDING is set, so exactly two broadcasts arrive: EXPANDED, carrying
            // the seed's id, then SAVED.
            assertEquals(m.page, 2, sent.size());
            assertEquals(m.name("broadcast", "PLAYLIST_EXPANDED"), sent.get(0).getAction());
            assertEquals(seed.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(m.name("broadcast", "PLAYLIST_SAVED"), sent.get(1).getAction());
            assertEquals("SAVED", status(m));
            assertTracksOfPage(m, m.current.get());

            // The slot is emptied so the list can only come from the file. A max age of one day
            // accepts the file that was just saved, so the status becomes FRESH.
            m.setCurrent.accept(null);
            sent = handle(m, load(m, m.file(), DAY));
            assertEquals(m.page, 1, sent.size());
            assertEquals(m.name("broadcast", "PLAYLIST_LOADED"), sent.get(0).getAction());
            assertEquals(seed.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("FRESH", status(m));
            assertEquals(seed.id, m.current.get().id);
            assertTracksOfPage(m, m.current.get());
        }
    }

    @Test
    public void aFreshListGoesToARunningServiceThatHasNone() {
        Manager m = MANAGERS[4]; // Audio535647
        seed(m);
        handle(m, expand(m));
        // The service is created after EXPAND, so it holds no list when the LOAD arrives and takes
        // the loaded one. A max age of 0 still loads the file here.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        handle(m, load(m, m.file(), 0));
        Playlist handedOver = m.current.get();
        assertSame(handedOver, service.get().getPlaylist());

        // The list the service holds stays when the page's list is loaded again.
        handle(m, load(m, m.file(), 0));
        assertSame(handedOver, service.get().getPlaylist());
        service.destroy();
    }

    @Test
    public void aStaleMissingOrUnreadableFileIsNotLoaded() throws Exception {
        Manager m = MANAGERS[1]; // Audio535598
        seed(m);
        handle(m, expand(m));
        // The saved timestamp is moved two days back, so a LOAD with a one-day max age is refused
        // as STALE.
        File file = new File(context.getFilesDir(), m.file());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        saved.put("timestamp", System.currentTimeMillis() - 2 * DAY);
        write(file, saved.toString());
        assertNotLoaded(m, load(m, m.file(), DAY), "STALE");

        // No file was saved for this manager in this test, so its LOAD reports NOT_FOUND.
        Manager other = MANAGERS[2]; // Audio535642
        assertNotLoaded(other, load(other, other.file(), DAY), "NOT_FOUND");

        // Truncated JSON with max age 0 is reported as ERROR_LOADING, so the age check does not
        // decide this result.
        write(file, "{\"tracks\": [");
        assertNotLoaded(m, load(m, m.file(), 0), "ERROR_LOADING");
    }

    @Test
    public void anEmptyNameOrNoPlaylistToSaveEndsInAnError() {
        Manager m = MANAGERS[9]; // Audio535643
        // An empty file name is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
        assertError(m, load(m, "", DAY), "ERROR_LOADING");

        m = MANAGERS[10]; // Audio500589
        // With an empty slot there is nothing to save, so SAVE reports ERROR_SAVING.
        m.setCurrent.accept(null);
        Intent save = new Intent(m.name("action", "SAVE"), null, context, m.service);
        save.putExtra(EXTRA + "FILENAME", m.file());
        assertError(m, save, "ERROR_SAVING");
    }

    @Test
    public void aCancelDuringALoadEndsCancelled() {
        Manager m = MANAGERS[3]; // Audio535644
        seed(m);
        handle(m, expand(m));
        // The slot is emptied so the test can show the cancelled LOAD leaves it empty.
        m.setCurrent.accept(null);

        // The CANCEL reaches onStartCommand while the LOAD waits for the worker thread.
        Intent cancel = new Intent(m.name("action", "CANCEL"), null, context, m.service);
        // The CANCEL goes through onStartCommand before handleIntent runs the LOAD, so the LOAD
        // ends CANCELLED_LOADING.
        assertError(m, load(m, m.file(), 0), cancel, "CANCELLED_LOADING");
        assertNull(m.current.get());
    }

    /** The seed a page hands its manager before EXPAND; its folder ("" = none) must carry on. */
    private Playlist seed(Manager m) {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.id = m.page + "/playlist_938445_413647_" + m.page.substring(5);
        seed.source = Playlist.LoadMode.AUTOMATIC;
        seed.ownerClassName = P + m.page;
        seed.folder = "";
        // The built list goes into the manager's slot, which is where EXPAND picks up the seed.
        Playlist playlist = seed.build();
        m.setCurrent.accept(playlist);
        return playlist;
    }

    private Intent expand(Manager m) {
        Intent intent = new Intent(m.name("action", "EXPAND"), null, context, m.service);
        // Resource ids are found by name through array(), so each manager gets its own page's
        // arrays.
        intent.putExtra(EXTRA + "FILES_RES_ID", array(m, "files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array(m, "titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(m, "descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(m, "types"));
        intent.putExtra(EXTRA + "FILENAME", m.file());
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent load(Manager m, String file, long maxAge) {
        Intent intent = new Intent(m.name("action", "LOAD"), null, context, m.service);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** Starts the manager with the intent (and the CANCEL first, if given), returns its broadcasts. */
    private List<Intent> handle(Manager m, Intent intent, Intent cancel) {
        // The filter holds the five broadcasts of this manager only, with the default category
        // added so broadcasts carrying that category still match.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(m.name("broadcast", name));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        broadcasts.registerReceiver(receiver, filter);
        // create() does not run the intent; handleIntent runs it later on the test thread, which
        // leaves room for a CANCEL to be delivered first.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(m.service, intent).create();
        if (cancel != null) {
            controller.get().onStartCommand(cancel, 0, 1);
        }
        controller.handleIntent();
        // LocalBroadcastManager delivers through the main looper, so idle() is needed before the
        // receiver holds the broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering before copying means later handle calls start with a clean receiver.
        broadcasts.unregisterReceiver(receiver);
        List<Intent> sent = new ArrayList<>(received);
        received.clear();
        return sent;
    }

    private List<Intent> handle(Manager m, Intent intent) {
        return handle(m, intent, null);
    }

    private void assertNotLoaded(Manager m, Intent load, String status) {
        List<Intent> sent = handle(m, load);
        // Exactly one PLAYLIST_NOT_LOADED must arrive, and its STATUS extra must match the STATUS
        // saved in preferences.
        assertEquals(1, sent.size());
        assertEquals(m.name("broadcast", "PLAYLIST_NOT_LOADED"), sent.get(0).getAction());
        assertEquals(status, sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, status(m));
    }

    private void assertError(Manager m, Intent intent, String status) {
        assertError(m, intent, null, status);
    }

    private void assertError(Manager m, Intent intent, Intent cancel, String status) {
        List<Intent> sent = handle(m, intent, cancel);
        // As for a refused load, except that the single broadcast must be ERROR.
        assertEquals(1, sent.size());
        assertEquals(m.name("broadcast", "ERROR"), sent.get(0).getAction());
        assertEquals(status, sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, status(m));
    }

    /** The tracks of the page's four arrays, in order; the seed's folder is kept. */
    private void assertTracksOfPage(Manager m, Playlist playlist) {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(array(m, "files"));
        String[] titles = resources.getStringArray(array(m, "titles"));
        String[] descriptions = resources.getStringArray(array(m, "descriptions"));
        String[] types = resources.getStringArray(array(m, "types"));
        // The page name is the assertion message, so a failure shows which manager broke.
        assertEquals(m.page, files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(files[i], item.uri);
            assertEquals(titles[i], item.title);
            assertEquals(descriptions[i], item.description);
            // Track types are stored as enum constants, and each lowercased name must equal the
            // entry in the types array.
            assertEquals(types[i], item.type.name().toLowerCase(Locale.ROOT));
        }
        // The seed's empty folder must survive both EXPAND and a reload from file.
        assertEquals(m.page, "", playlist.folder);
    }

    private int array(Manager m, String name) {
        // For Audio535586 and "files", this looks up the array named "Audio535586_track_files";
        // getIdentifier returns 0 if no such array exists.
        return context.getResources().getIdentifier(m.page + "_track_" + name, "array", context.getPackageName());
    }

    private String status(Manager m) {
        // Reads the STATUS the manager last wrote to its own preferences file, or null if it never
        // wrote one.
        return context.getSharedPreferences(P + m.page + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private static void write(File file, String text) throws Exception {
        // FileOutputStream truncates the file, so the text given replaces the saved JSON
        // completely.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
