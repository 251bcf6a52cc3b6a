/*
 * Sets the app up under Robolectric for the page tests. The constructor starts the server, mounts
 * storage, registers the MediaStore provider and media info for every asset and server file,
 * clears the static cache maps and binds the two services. start opens a page. run drives the main
 * looper and the started services until both are quiet, and every user helper (tap, click, menu,
 * context, answer) acts and then calls run. tearDown closes the page opened by start and every
 * service so that the next test in the process starts clean.
 */
package com.mivorio.dev413647.app938445;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import server.ShoutcastServer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The app under Robolectric as on a device, for the audio pages' tests and the start command. The
 * services the app binds and starts run (one instance of each; an IntentService's intent is
 * handled at once); MediaPlayer and MediaMetadataRetriever know the app's audio files, with the
 * ID3 tags read from the files (each file plays for TRACK_MILLIS, the live stream without end);
 * the MediaStore takes the sounds that SetRingtoneService registers; the stand-in server runs.
 */
final class AudioPageTestSupport {

    /**
     * Prefix of the app's intent action names.
     */
    static final String P = "com.mivorio.dev413647.app938445.";
    static final String SERVER = "http://localhost:8765/";
    /**
     * 180000 ms, three minutes: the duration every known file reports.
     */
    static final int TRACK_MILLIS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered under the MediaStore authority in the constructor; its rows are what
     * assertSoundIs reads.
     */
    final MediaStoreProvider mediaStore = new MediaStoreProvider();
    /** The page in view. */
    Activity page;
    /**
     * Only the page opened through start; tearDown closes it if it is still alive, and tests close
     * any other page themselves.
     */
    private ActivityController<? extends Activity> pageController;
    /**
     * One controller per service class, created on first use and destroyed in tearDown.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists a bind among the started services; these intents only bind. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Raised before each start command, so the first start gets id 1 and no two starts share an
     * id.
     */
    private int startId;

    AudioPageTestSupport() throws Exception {
        // Called first so that the server is running before any page asks it for anything.
        ShoutcastServer.shared();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Inserts and deletes made through the MediaStore authority land in mediaStore.rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        // An asset is known by its place in the package, whichever descriptor opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each asset under audio/ is keyed by its descriptor, offset and length, which under the
        // transform above reduce to its offset, and is registered with its own bytes.
        for (String name : app.getAssets().list("audio")) {
            try (AssetFileDescriptor asset = app.getAssets().openFd("audio/" + name);
                    InputStream in = asset.createInputStream()) {
                know(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                        in.readAllBytes());
            }
        }
        // A server file plays from its URL, and once downloaded from its file in the audio cache.
        AudioCacheMap cache = AudioCacheMap.EMPTY;
        // Every .mp3 in stubs/www except stream.mp3 is registered twice with the same bytes: under
        // its URL, and under the path the cache would give a download of that URL.
        for (File file : new File("stubs/www").listFiles((dir, name) -> name.endsWith(".mp3") && !name.equals("stream.mp3"))) {
            String uri = SERVER + "files/" + file.getName();
            know(DataSource.toDataSource(uri), Files.readAllBytes(file.toPath()));
            know(DataSource.toDataSource(cache.getCachedFilePath(cache.createCacheFileName(uri))), Files.readAllBytes(file.toPath()));
        }
        // A duration of -1 makes the live stream play without end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "stream"), new ShadowMediaPlayer.MediaInfo(-1, 0));
        // The cache maps are static: a new process starts without them.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Each page keeps its own cache map, named after the page class, so each one is cleared as
        // well.
        for (Class<?> type : MainActivity.PAGES) {
            AudioCacheService.putCacheMap(type.getSimpleName() + "_cache.dat", null);
        }
        // The pages bind the player with START (or with the PLAY intent they start it with), the
        // cache with a plain intent.
        bind(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        // The null action binds the cache service to a plain intent without an action.
        bind(AudioCacheService.class, (String) null);
    }

    /** MediaPlayer plays the file; the retriever reads its ID3v2.3 title, artist, album, year and genre. */
    private static void know(DataSource source, byte[] file) {
        // Every file gets a duration, even one without tags.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // A file shorter than the 10-byte header, or not starting with "ID3", gets no metadata.
        if (file.length < 10 || file[0] != 'I' || file[1] != 'D' || file[2] != '3') {
            return;
        }
        // frames and keys are parallel, so the frame at index i fills keys[i].
        List<String> frames = Arrays.asList("TIT2", "TPE1", "TALB", "TYER", "TCON");
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR,
            MediaMetadataRetriever.METADATA_KEY_GENRE};
        // The tag size in header bytes 6 to 9 is syncsafe, using 7 bits per byte. For example,
        // bytes 00 00 02 01 give 2<<7|1 = 257, so the frames end at byte 267, after the 10-byte
        // header.
        int end = 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | (file[9] & 0x7f));
        // Stops at padding (a zero byte) or when a 10-byte frame header no longer fits before the
        // end of the tag.
        for (int at = 10; at + 10 < end && file[at] != 0; ) {
            String id = new String(file, at, 4, StandardCharsets.ISO_8859_1);
            // In v2.3 a frame's size is a plain big-endian 32-bit number, and it does not count
            // the frame's 10-byte header.
            int size = (file[at + 4] & 0xff) << 24 | (file[at + 5] & 0xff) << 16 | (file[at + 6] & 0xff) << 8 | (file[at + 7] & 0xff);
            int frame = frames.indexOf(id);
            if (frame >= 0) {
                // The byte after the frame header gives the encoding: 1 reads as UTF-16 with a
                // byte order mark, anything else as Latin-1. The text is the remaining size-1
                // bytes, and any NUL characters are dropped.
                String text = new String(file, at + 11, size - 1,
                        file[at + 10] == 1 ? StandardCharsets.UTF_16 : StandardCharsets.ISO_8859_1);
                ShadowMediaMetadataRetriever.addMetadata(source, keys[frame], text.replace("\0", ""));
            }
            // Moves past this frame's header and body to the next frame.
            at += 10 + size;
        }
    }

    /** The first action only binds, the others are started as well. */
    private void bind(Class<? extends Service> type, String... actions) {
        // onBind is called once, and that one binder is handed out for every action.
        IBinder binder = service(type).onBind(new Intent(app, type));
        // Only the first action is recorded as bind-only. The others also start the service when
        // they are sent, so run gives them a start command.
        bindOnly.add(new Intent.FilterComparison(new Intent(actions[0], null, app, type)));
        for (String action : actions) {
            // Each action's intent resolves to the same component and the same binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), binder);
        }
    }

    /** The running instance of a bound or started (not Intent-) service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        // create runs onCreate only once; later calls return the same instance, so binds and start
        // commands share it.
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /** Opens the page as the launcher does and runs what it starts; it becomes the page in view. */
    <T extends Activity> ActivityController<T> start(Class<T> type) {
        // setup takes the page through create, start and resume; run then handles whatever the
        // page started or posted while doing so.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        page = controller.get();
        pageController = controller;
        run();
        return controller;
    }

    /**
     * Runs what the app posted to the main thread and the services it started, until none is left,
     * then lets a frame go by so that the views show the outcome.
     */
    void run() {
        while (true) {
            // Posted work runs first, because it may start services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                // When nothing was started, 20 ms of looper time passes so that short delayed
                // posts can fire and start a service before the loop ends.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                started = shadowOf(app).getNextStartedService();
            }
            if (started == null) {
                return;
            }
            // An intent recorded as bind-only is dropped without a start command.
            if (bindOnly.contains(new Intent.FilterComparison(started))) {
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(type)) {
                    // An IntentService is built anew for each intent, handles it at once and is
                    // destroyed.
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent().destroy();
                } else {
                    service(type);
                    // Any other service receives the intent on its one shared controller, with the
                    // next start id.
                    services.get(type).withIntent(started).startCommand(0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                // A started component whose class cannot be loaded fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs as run() does, also what background threads hand back, until done holds (10 s at most). */
    void runUntil(Callable<Boolean> done) throws Exception {
        // The 10 s limit is wall-clock time, not looper time. The sleep gives background threads
        // real time to work, and each pass calls run again to deliver what they posted.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not done in 10 s");
            }
            Thread.sleep(10);
        }
    }

    void tearDown() {
        // The page leaves, so that its receivers are gone from LocalBroadcastManager, which a
        // later test in this process shares.
        if (pageController != null && !pageController.get().isDestroyed()) {
            pageController.pause().stop().destroy();
        }
        // Every service created by service(), bound or started, is destroyed.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        DataSource.reset();
    }

    // What the user sees and does on the page in view.

    String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both count as not shown.
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int index) {
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out, so the
        // row must be on screen.
        return ((RecyclerView) page.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    /** What a view of the track row says. */
    String rowText(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    void tap(int index) {
        // The click goes through the row's own listener, as a tap would, and run lets its effects
        // land.
        row(index).performClick();
        run();
    }

    void click(int id) {
        page.findViewById(id).performClick();
        run();
    }

    /** Chooses an entry of the toolbar's menu, also one in a submenu. */
    void menu(int id) {
        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        run();
    }

    /** Long-presses the track row and chooses the entry with this title; false when the page did nothing. */
    boolean context(int index, String entry) {
        // The row builds the menu as a long press would, through the page's own context-menu
        // creation.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry whose title matches exactly is chosen; an entry that is not there
            // fails the test.
            if (entry.contentEquals(menu.getItem(i).getTitle())) {
                boolean done = page.onContextItemSelected(menu.getItem(i));
                run();
                return done;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE ...) of the dialog in view. */
    void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        run();
    }

    /** Once the track info dialog shows: what its view of this id says, "" when it is hidden. */
    String info(int id) throws Exception {
        // Waits until the latest dialog is showing and holds a title view, so a dialog that fills
        // in later is read only once it has content.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden views read as "", so the tests can check for an empty string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Robolectric stands in for an activity's managed dialogs with a map that neither prepares a
     * dialog shown again, nor dismisses a removed one, nor keeps them across a restart; the pages
     * rely on the framework's, which this shadow puts back (robolectric.properties names it).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The real activity, so that the reflector calls reach the framework's own code.
         */
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's own implementation, bypassing every shadow of it.
            return reflector(ActivityReflector.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ActivityReflector.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ActivityReflector.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface ActivityReflector {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    /** The MediaStore's audio table as the app uses it: insert, delete by path, the rows' type. */
    static final class MediaStoreProvider extends ContentProvider {
        /**
         * Keyed by the row URI returned from insert, in insertion order.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
        private long nextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            // Each insert gets the next id, starting at 1, appended to the table URI. The values
            // are copied, so later changes by the caller do not reach the stored row.
            Uri row = ContentUris.withAppendedId(table, nextId++);
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public int delete(Uri table, String selection, String[] args) {
            int before = rows.size();
            // The selection is ignored; every row whose DATA equals args[0] is removed, and the
            // count removed is returned.
            rows.values().removeIf(values -> args[0].equals(values.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public String getType(Uri row) {
            // audio/mpeg only for rows that were inserted; any other URI gives null.
            return rows.containsKey(row) ? "audio/mpeg" : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
