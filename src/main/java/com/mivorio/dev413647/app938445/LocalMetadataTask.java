/*
 * doInBackground reads the tags of the first descriptor it is given and closes that descriptor
 * whether reading succeeds or throws. onPostExecute then casts the result to TrackInfo and hands
 * it to the listener.
 */
package com.mivorio.dev413647.app938445;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset through its file descriptor.
 */
public class LocalMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    private final AudioInfoListener listener;

    public LocalMetadataTask(AudioInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        try {
            // Only files[0] is read and closed; any further descriptors are left untouched.
            return readTags(files[0], null);
        } finally {
            try {
                files[0].close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfoLoaded((TrackInfo) result);
    }
}
