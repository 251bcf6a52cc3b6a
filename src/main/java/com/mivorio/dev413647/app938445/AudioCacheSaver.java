/*
 * Serializes one registered audio cache map into a private app file on a worker thread and reports
 * the outcome as a local broadcast. onStartCommand puts the service in the foreground before
 * IntentService queues the intent. onHandleIntent then looks up the map for FILENAME in
 * AudioCacheService's registry, writes it with writeMap and sends a broadcast whose action ends in
 * SAVED or ERROR. AudioCacheUpdater calls writeMap and startSaving too, so both services write
 * files the same way and show the same ongoing notification.
 */
package com.mivorio.dev413647.app938445;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map that AudioCacheService's registry holds for FILENAME to that file in the files
 * directory, then broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // Java serialization of the whole map into a MODE_PRIVATE file, which replaces any earlier
        // content. The stream is closed in finally even when writeObject throws, and the
        // IOException still reaches the caller.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, MODE_PRIVATE));
        try {
            out.writeObject(map);
        } finally {
            out.close();
        }
    }

    /** The foreground notification of the services that write cache files. */
    static void startSaving(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, so the notification is up before the worker
        // thread gets the intent. The id keeps it apart from the updater's notification.
        startSaving(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when the registry holds no map for the name or when the write throws. Only a
        // completed write turns it into SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev413647.app938445.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which cache file the result is for by this extra alone, because no other
        // request extra is copied.
        broadcast.putExtra("com.mivorio.dev413647.app938445.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
