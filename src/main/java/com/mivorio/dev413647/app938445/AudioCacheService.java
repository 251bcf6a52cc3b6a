/*
 * Keeps the in-memory map of cached audio downloads for one named cache file and drives helper
 * services through in-process broadcasts. Callers ask for downloads, cancels and deletes directly
 * or through intents handled in onStartCommand, and the broadcasts from FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater come back to four inner receivers that
 * update the map and send this service's own broadcasts. Each state change in the active map
 * stamps lastChangeMillis, and a save result stamps lastSaveMillis, so comparing the two decides
 * whether a save is needed. A static registry of maps keyed by cache file name is how maps are
 * handed to the saver and reused when switching files. activeDownloads and pendingDownloads keep
 * the service in the foreground with a progress notification until the last counted download ends,
 * and at that point the map is saved if it changed.
 */
package com.mivorio.dev413647.app938445;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance. Any method that touches cacheMap
 * treats a null map, as left by onDestroy, as having nothing to act on.
 */
public class AudioCacheService extends Service implements CacheHelper
{
    /**
     * Static, so the registry outlives any one service instance and is shared with code that looks
     * maps up by name. It is created lazily on the first put. ConcurrentHashMap rejects null keys
     * and values, which the guards in putCacheMap keep out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every broadcast this service sends or listens to goes through this manager, so none of it
     * leaves the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the active map belongs to. It is empty until setCacheFile or a switch
     * sets it, and saveIfChanged does nothing while it is empty.
     */
    private String currentFileName = "";
    /**
     * A file waiting to be loaded once the current save ends: each saver result calls loadCache
     * with it and then clears it. loadCache also clears it when it starts that same file itself.
     */
    private String nextFileName = "";
    /**
     * Names of the load and save in flight, used both to drop a repeated request for the same file
     * and to match result broadcasts to the request. onCreate sets both to empty, and the
     * receivers clear them when a matching result arrives.
     */
    private String loadingFileName, savingFileName;

    /**
     * When set, it gets each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheHelper.StatusListener externalListener;
    /**
     * Timestamps that serve as a dirty flag. The status listener and the loader receiver stamp the
     * change time, and the saver receiver stamps the save time when the SAVED broadcast arrives.
     * Any change stamped before that arrival therefore counts as saved.
     */
    private long lastChangeMillis, lastSaveMillis;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose downloads this service has queued or seen start. It is created lazily and set
     * back to null whenever it empties, so null means there is nothing pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of downloads counted by download(). Each finish, cancel or error that releases a
     * pending or current-file download subtracts one. The value is clamped at zero, so extra
     * releases cannot push it negative.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification rather than building
     * a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A null map removes the entry for filename. A null or empty filename is ignored, so no map is
     * ever stored under an empty key.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Stores a flag named "notfound_" plus the filename in the private preferences. mergeCache
     * reads this flag and skips merging that file again. apply() writes the flag in the
     * background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Turns the result of a deletion inside the map into a DELETED broadcast, or into an ERROR
     * broadcast with a formatted message. Every map this service makes active gets this listener.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener()
    {
        @Override
        public void onDeleted(final String key, final String path, final boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in source order, and mapDeleteListener is declared above this line,
     * so it is already set when this map is built. onCreate still replaces the map if it is null
     * or the shared EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Every state change in a map that carries this listener stamps lastChangeMillis, which makes
     * hasUnsavedChanges true until the next SAVED result. Because of this, status changes alone
     * are enough to trigger the save at the end of downloads and in onDestroy.
     */
    private CacheHelper.StatusListener statusListener = new CacheHelper.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState cacheState)
        {
            lastChangeMillis = System.currentTimeMillis();
            broadcastStatusChange(key, cacheState);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, cacheState);
            }
        }
    };
    
    /**
     * Saves only the active map under currentFileName. With no current file name, saveCache
     * returns without doing anything.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName, cacheMap);
        }
    }

    /**
     * A request for the file already being saved is dropped, not queued, until the saver receiver
     * clears savingFileName. The map is put into the static registry before the saver starts,
     * because the intent carries only the file name.
     */
    private void saveCache(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev413647.app938445.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Example: with a change at 1000 and a save at 1500, the result is false. A later change at
     * 1600 makes it true again.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and above. The notification
     * is ongoing and alerts only once, so repeated progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name, which can differ from currentFileName.
     * setCacheFile uses this to store the outgoing map under its old name.
     */
    private void saveCurrentMap(String filename)
    {
        saveCache(filename, cacheMap);
    }

    /**
     * Adding a URI that is already in the set leaves it with one entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again after every client has unbound.
        return true;
    }
    
    /**
     * Creates the notification channel, makes sure a usable map with the status listener is in
     * place, and registers one receiver per helper service. Each receiver is created only if its
     * field is still null, so nothing is registered twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY sentinel is replaced, so this service never attaches
        // listeners to or changes the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapDeleteListener);
        // Without this listener, changes in the map would not stamp lastChangeMillis and would
        // never trigger a save.
        cacheMap.statusListener = statusListener;

        // Create the receiver for handling FileDownloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app938445.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev413647.app938445.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev413647.app938445.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev413647.app938445.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev413647.app938445.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if every category it carries is also in the filter.
            // CATEGORY_DEFAULT is added here so helper broadcasts that carry it still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Create the receiver for handling AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app938445.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev413647.app938445.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev413647.app938445.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A newly registered saver receiver starts out with no save in flight.
                savingFileName = "";
            }
        }
        // Create the receiver for handling AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads, so the first loadCache call for any file is not dropped.
                loadingFileName = "";
            }
        }
        // Create the receiver for handling AudioCacheUpdater broadcasts
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev413647.app938445.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev413647.app938445.AudioCache.action.SAVE_CACHE")) {
            // Save the named cache file, or the current one if none is given
            String filename = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save happens only while there are unsaved changes;
            // without it, the save always happens.
            // Another file's name saves the map registered for it, if any, not the current map.
            if (!intent.getBooleanExtra("com.mivorio.dev413647.app938445.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                // If the name is neither the current file nor registered, getCacheMap returns null
                // and saveCache ignores the request.
                saveCache(filename, filename != null && filename.equals(currentFileName) ? cacheMap : getCacheMap(filename));
            }
        } else if (action.equals("com.mivorio.dev413647.app938445.AudioCache.action.LOAD_CACHE")) {
            // Load the named cache file, or the current one if none is given
            String filename = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // The request is dropped while a load of the same file is already in flight.
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev413647.app938445.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD")) {
            // Start downloading a file
            download(intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev413647.app938445.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev413647.app938445.AudioCache.action.DELETE")) {
            // Delete the specified file
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FROM_URI"));
        }
        // If the process is killed, the system does not recreate the service with a null intent.
        // Anything not saved by then exists only in memory and is lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // saveCache puts the map into the static registry before starting the saver, so the saver
        // can still find it after cacheMap is set to null below.
        saveIfChanged();

        // Detaching the listeners stops the map, which may still sit in the registry, from calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    /**
     * State changes go through the map and then through statusListener, so each one marks the
     * cache as changed and sends a STATUS_CHANGE broadcast.
     */
    public final void setState(String key, CacheItem.CacheState state)
    {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    /**
     * Does nothing after onDestroy has set the map to null.
     */
    public final void setItemValue(String key, int value)
    {
        if (cacheMap != null) {
            cacheMap.setItemValue(key, value);
        }
    }

    /**
     * Setting the downloaded flag goes through the map, like setState.
     */
    public final void setDownloaded(String key, boolean downloaded)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * filename must not be null, and an empty name is ignored. Example: with current file "a" and
     * a call for "b", the map is registered and saved under "a", then switchCacheMap("b", false)
     * either reuses a map already registered for "b" or starts with a new empty one and loads it.
     * Asking for the current name again returns at once.
     */
    public final void setCacheFile(String filename)
    {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                // With no current file there is nothing to save under. The switch merges the
                // in-memory map only if a map for filename is already registered.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCacheMap(filename, true);
                    return;
                }
                // The outgoing map is registered under its old name first, so switching back later
                // finds it in memory rather than reloading it.
                putCacheMap(currentFileName, cacheMap);
                saveCurrentMap(currentFileName);
            }
            // This is also reached when cacheMap is null, in which case the switch happens without
            // saving anything.
            switchCacheMap(filename, false);
        }
    }

    /**
     * Asks the loader to load filename with MERGE_AND_DELETE. The loader receiver's LOADED branch
     * then merges the active map into the map registered under filename and makes that map the
     * active one. Files already flagged as not found, and the current file itself, are skipped.
     * The loader is started with startService, not as a foreground service.
     */
    public final void mergeCache(String filename)
    {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev413647.app938445.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev413647.app938445.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * If no map is registered under filename, a new empty map with this service's listeners is
     * registered and a load is started, and the loader receiver finishes the switch. If one is
     * registered, it takes over both listeners, and with makeCurrent it calls mergeFrom with the
     * previous active map before becoming active. currentFileName changes in both cases, and the
     * loader's LOADED broadcast arrives later, so its check against currentFileName sees the new
     * name.
     */
    private void switchCacheMap(String filename, boolean makeCurrent) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);

            loadCache(filename);
        } else {
            cache.deleteListener = mapDeleteListener;
            cache.statusListener = statusListener;
        	if (makeCurrent && cacheMap != null && cache != cacheMap) {
        	    cache.mergeFrom(cacheMap);
            }
        	cacheMap = cache;
        }
        currentFileName = filename;
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that same file is already loading. Only
     * the loader receiver clears loadingFileName again.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev413647.app938445.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Announces a finished download with its source URI and its local path.
     */
    final void broadcastDownloaded(String uri, String target)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app938445.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev413647.app938445.extra.TO_PATH", target);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load, or after a merge-and-delete, has changed the active map.
     */
    final void broadcastLoaded(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app938445.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app938445.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same extras as broadcastDownloaded: the key goes in FROM_URI and the removed path
     * in TO_PATH.
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app938445.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev413647.app938445.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled load or save of the named cache file.
     */
    final void broadcastCancelled(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app938445.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app938445.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this carries no ERROR_MESSAGE, and its FILE extra is an empty
     * string.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app938445.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app938445.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastError, with the key in FILE and a message that can
     * be shown to the user.
     */
    final void broadcastErrorMessage(String key, String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app938445.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app938445.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev413647.app938445.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if the URI is already pending (nothing new starts), if it is cached and the
     * file still exists (state READY plus an ALREADY_IN_CACHE broadcast), or if a download was
     * queued. Returns false when there is no map, the URI is empty, or CachePolicy reports the
     * cache unavailable. overwrite only decides whether an existing cached file short-circuits the
     * request. A cached entry whose file has disappeared falls through and is downloaded again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap != null) {
            // Fail immediately if the uri is not set.
            if (uri != null && uri.length() > 0) {
                if (!overwrite && cacheMap.hasCachedFile(uri)) {
                    // Already cached: if the file is still there, report success.
                    String toPath = cacheMap.getCachedFilePath(uri);
                    File cachedFile = new File(toPath);
                    if (cachedFile.exists())  { 
						// File exists in cache, so set state to READY
						// and return success boolean code.
						cacheMap.setState(uri, CacheItem.CacheState.READY);

						Intent intent = new Intent();
						intent.setAction("com.mivorio.dev413647.app938445.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", uri);
						intent.putExtra("com.mivorio.dev413647.app938445.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(intent);
						return true;
					}
                }
                if (CachePolicy.isAvailable()) {
                    cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                    // mkdirs creates the cache directory and any missing parents. It does nothing
                    // if the directory already exists.
                    File file = new File(cacheMap.getCacheDirectory());
                    file.mkdirs();
                    String cacheFileName = cacheMap.createCacheFileName(uri);

                    // The file name is recorded in the map first, because getCachedFilePath below
                    // builds TO_PATH from it.
                    cacheMap.setCacheFileName(uri, cacheFileName);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev413647.app938445.extra.TO_PATH", cacheMap.getCachedFilePath(uri));
                    intent.putExtra("com.mivorio.dev413647.app938445.extra.ACCEPT_HEADER","audio/*");
                    intent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", autoplay);
                    // The downloader gets the current cache file name back in its broadcasts.
                    // FileDownloaderReceiver uses it to choose between updating the active map and
                    // forwarding the result to AudioCacheUpdater after a switch.
                    intent.putExtra("com.mivorio.dev413647.app938445.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.mivorio.dev413647.app938445.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null) {
                        intent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    intent.putExtra("com.mivorio.dev413647.app938445.extra.OVERWRITE", false);

                    ArrayList<String> mimetypes = new ArrayList<>();
                    mimetypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev413647.app938445.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
                    // Every queued download counts one active download and puts the service in
                    // the foreground.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Example: two queued downloads raise the count to 2. The service stays in the
                    // foreground until both have reported, because the count is checked against
                    // zero on each release. Each call to startForeground with the same id replaces
                    // the notification.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // Marking the URI pending makes a repeated request return early through
                    // isPending until a result removes it.
                    addPending(uri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After onDestroy, this returns an empty item rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Returns false when there is no map.
     */
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        } else {
            return false;
        }
    }

    /**
     * Returns false when there is no map.
     */
    public final boolean hasCachedFile(String key) {
        if (cacheMap != null) {
            return cacheMap.hasCachedFile(key);
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getCachedFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getCachedFilePath(key);
        } else {
            return "";
        }
    }

    /**
     * A plain request: it never overwrites, never autoplays, and has no play intent.
     */
    public final boolean startDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The counters and the pending
     * set change later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {
            // Fail immediately if the uri is not set.
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev413647.app938445.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev413647.app938445.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev413647.app938445.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the key has a cached file, even if the path is empty or the deletion
     * is still running in the background. Returns false otherwise. An existing file is deleted by
     * FileDeleteTask, and its result arrives later as a DELETED or ERROR broadcast. A file that is
     * already gone only has its item reset, and no broadcast is sent.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if (cacheMap != null) {
            // Fail immediately if cache id is not set.
            if (key != null && key.length() > 0 && CachePolicy.isAvailable()) {
                if (cacheMap.hasCachedFile(key)) { // cache id is in use, so find out which cache file path it refers to
                    final String path = cacheMap.getCachedFilePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(final boolean success)
                                {
                                    // On success the item ends in the same state as when the file
                                    // was already gone.
                                    // After onDestroy there is no map left to reset.
                                    if (success) {
                                        if (cacheMap != null) {
                                            cacheMap.setDownloaded(key, false);
                                            cacheMap.setState(key, CacheItem.CacheState.READY);
                                        }
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            // The task receives the path captured above, so the listener reports
                            // the same path even if the map changes meanwhile.
                            deleteTask.execute(path);
                        } else {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setState(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * A null key or an empty set both count as not pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if ("com.mivorio.dev413647.app938445.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamped when the broadcast arrives, so every change stamped before this
                    // moment now counts as saved.
                    lastSaveMillis = System.currentTimeMillis();
                    Intent fullIntent = new Intent();
                    fullIntent.setAction("com.mivorio.dev413647.app938445.AudioCache.broadcast.SAVED");
                    fullIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    fullIntent.putExtra("com.mivorio.dev413647.app938445.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(fullIntent);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.mivorio.dev413647.app938445.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.mivorio.dev413647.app938445.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if ("com.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	filename = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
					// Example: current file "b", merged file "a", and a map A registered under
					// "a". mergeFrom is called on A with the old map, A becomes active and is
					// registered under "b", the stored file "a" is deleted, "a" is flagged as not
					// found, and its registry entry is removed, so A remains only under "b".
					if (intent.getBooleanExtra("com.mivorio.dev413647.app938445.extra.MERGE_AND_DELETE", false)) {
						boolean deleted = false;
						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
							// Check to see if already in memory
							AudioCacheMap cache = getCacheMap(filename);
							if (cache != null) {
								if (cache != null) {
									cache.deleteListener = mapDeleteListener;
									cache.statusListener = statusListener;
									if (cache != cacheMap && cacheMap != null) {
										cache.mergeFrom(cacheMap);
									}
									cacheMap = cache;
									putCacheMap(currentFileName, cacheMap);
								}

								// Delete cache file if present.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onResult(final boolean success) {
											// Result is not reported.
										}
									});
									deleteTask.execute(path);
								}

								// Setting the flag stops mergeCache from asking for this file
								// again once it has been merged.
								markNotFound(AudioCacheService.this, filename);
								deleted = true;
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
							}
						}
						if (deleted) {
							// Marking a change makes the next saveIfChanged write the merged map.
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFileName)) {
						// With makeCurrent set, the map in memory before the load is merged into
						// the loaded one, so items added while the load ran are kept.
						switchCacheMap(filename, true);
						if (filename.equals(nextFileName)) {
							nextFileName = "";
						}
						lastChangeMillis = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
                }
            } else if ("com.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }

            } else if ("com.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FILENAME");
				// A missing file in a merge request is flagged so it is not requested again, and
				// no error is reported. A missing current load is reported as an error.
				if (intent.getBooleanExtra("com.mivorio.dev413647.app938445.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev413647.app938445.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FILENAME");
				// Errors from merge requests are dropped, and only the load in flight is reported
				// and cleared.
				if (!intent.getBooleanExtra("com.mivorio.dev413647.app938445.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						AudioCacheService.this.broadcastError();
						loadingFileName = "";
					}
				}
            }
        }
    }

    /**
     * The state travels as its enum name, so receivers must turn the string back into a state with
     * the same names.
     */
    private void broadcastStatusChange(final String key, final CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app938445.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app938445.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev413647.app938445.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

            // Downloads finished for another cache file are recorded through AudioCacheUpdater

            if ("com.mivorio.dev413647.app938445.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The URI is added even for downloads this service did not count, so their
                    // result also passes the isPending check below.
                    addPending(fromUri);

                    Intent fullIntent = new Intent();
                    fullIntent.setAction("com.mivorio.dev413647.app938445.AudioCache.broadcast.DOWNLOADING");
                    fullIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    fullIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", fromUri);
                    fullIntent.putExtra("com.mivorio.dev413647.app938445.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(fullIntent);
                }
            }
            if ("com.mivorio.dev413647.app938445.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.TO_PATH");

                        // The downloaded flag is set before the state change, so status listeners
                        // that run during setState already see the file as downloaded.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // This must be read before the URI is removed from the pending set,
                        // because the removal would make isPending return false.
                        boolean wasActive = isCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Sent after the URI has left the pending set, so a handler that calls
                        // download for it again is not stopped by isPending.
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        if (wasActive) {
                            activeDownloads--;
                            // When the last counted download ends, the map is saved before
                            // stopForeground(true), which also removes the progress notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download stamped with another cache file is handed to AudioCacheUpdater,
                    // together with all original extras plus the key and path, so that file's
                    // record gets the result. If the active map also knows the URI, both branches
                    // run for one broadcast.
                    if (!isCurrentFile) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.TO_PATH");
                        if (audioCacheFilename != null
                                && !audioCacheFilename.isEmpty()
                                && fromUri != null
                                && !fromUri.isEmpty()
                                && toPath != null
                                && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev413647.app938445.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev413647.app938445.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev413647.app938445.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app938445.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    // Both byte counts default to 0 when the extra is missing, and both are cast
                    // to int for setProgress, so values of 2^31 bytes or more do not fit.
                    long bytesProgress = intent.getLongExtra("com.mivorio.dev413647.app938445.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.mivorio.dev413647.app938445.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.TO_PATH");
                    if (toPath == null) toPath = "";
                    if (toPath != null) {
                        // Only the last path segment is shown. For example, "/x/y/song.mp3"
                        // becomes "song.mp3". Backslashes are checked only when the path has no
                        // forward slash.
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            toPath = toPath.substring(index+1);
                        }
                    }

                    Notification notification = getNotificationBuilder().setContentText(toPath)
                            .setProgress((int)bytesTotal, (int)bytesProgress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev413647.app938445.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The state changes only for items the active map knows. The counter below is
                // released either way, so a download counted before a file switch still lets the
                // service leave the foreground.
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                }
                // A download counted before the cache file switched is still released.
                if (fromUri != null && fromUri.length() > 0) {
                    boolean wasActive = isCurrentFile || isPending(fromUri);
                    if (wasActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.mivorio.dev413647.app938445.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    // A non-empty message is sent with the key. Otherwise the generic error
                    // broadcast without a message is sent.
                    String error = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(fromUri, error);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
                // A download counted before the cache file switched is still released.
                if (fromUri != null && fromUri.length() > 0) {
                    // The same release as for CANCELLED, so a failed download never keeps the
                    // service in the foreground.
                    boolean wasActive = isCurrentFile || isPending(fromUri);
                    if (wasActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.PATH");

                    if (intent.getBooleanExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }

                    // Only a URI still in the pending set was counted here, so only such a URI may
                    // lower activeDownloads.
                    boolean wasActive = isPending(fromUri);

                    if (wasActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A download that was not pending is still announced, but it leaves the
                        // counter and the foreground state as they are.
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    // A cancelled update only releases the count for a pending URI, and nothing is
                    // broadcast.
                    boolean wasActive = isPending(fromUri);

                    if (wasActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    // Like a cancel, a failed update releases only pending URIs, and no error
                    // broadcast is sent.
                    boolean wasActive = isPending(fromUri);

                    if (wasActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
