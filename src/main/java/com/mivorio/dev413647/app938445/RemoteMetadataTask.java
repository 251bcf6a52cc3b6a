/*
 * doInBackground calls readTags with a null first argument and only the first given URL, and
 * onPostExecute casts the result to TrackInfo and hands it to the listener.
 */
package com.mivorio.dev413647.app938445;

/**
 * Reads the tags of a remote (not live) audio file from its URL.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    private final AudioInfoListener listener;

    public RemoteMetadataTask(AudioInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        return readTags(null, uris[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfoLoaded((TrackInfo) result);
    }
}
