/*
 * Marks one track as downloaded in a named cache file, on a worker thread. The map comes from
 * AudioCacheService's registry when it is registered there. Otherwise it is read from the file
 * through AudioCacheLoader.readMap, or started empty when the file does not exist yet. The track's
 * entry is then updated and the whole map is written back with AudioCacheSaver.writeMap. The
 * outcome goes out as a local broadcast ending in SAVED or ERROR.
 */
package com.mivorio.dev413647.app938445;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one: in its registered map if it has one, and in the file. Broadcasts
 * SAVED or ERROR echoing the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startSaving(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.PATH");
        // Any action other than SET_DOWNLOADED skips all work and broadcasts ERROR.
        String result = "ERROR";
        if ("com.mivorio.dev413647.app938445.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readMap(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file means a first write, not a failure. Any other IOException
                        // from the read reaches the outer catch and is reported as ERROR.
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the file's name is stored. For example, a PATH of /x/cache/abc.mp3 stores
                // abc.mp3, and the directory is dropped.
                map.setCacheFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // A registered map is changed in place before it is written, so after a SAVED the
                // registry and the file hold the same entry.
                AudioCacheSaver.writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev413647.app938445.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so a receiver can match the reply to its own request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
