/*
 * doInBackground packs three outcomes into one Object: a parsed MediaTrack, an Integer code for a
 * reply without a status, or MediaTrack.empty() when I/O fails. onPostExecute turns a code into
 * onDialogResult followed by an empty track, so onShoutcastInfo is called exactly once per run.
 * streamUri is written in the background step and read afterwards, so each instance serves one
 * stream.
 */
package com.mivorio.dev413647.app938445;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its status page (7.html beside the stream) and hands
 * the status on; {@link MediaTrack#empty()} when the server cannot be reached or has no status
 * page, the latter first reported through onDialogResult.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String> {

    /** Receives the status of a live stream. */
    public interface DialogResultListener {
        void onShoutcastInfo(MediaTrack track);

        /**
         * The stream's server answered with no status page: code -1 for an ordinary page, -3 for
         * an error reply. The pages then keep the stream URI so as not to ask it again.
         */
        default void onDialogResult(String streamUri, int code) {
        }
    }

    private final DialogResultListener listener;
    private String streamUri;

    public ShoutcastMetadataTask(DialogResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        streamUri = uris[0];
        try {
            // "7.html" is resolved against the stream URL, replacing its last path segment: a
            // stream at /live/a asks /live/7.html, and one ending in "/" has the name appended.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "7.html").openConnection();
            try {
                // Any status other than 200 gives code -3 without reading a body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return -3;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                MediaTrack track = MediaTrack.parse(page.toString("UTF-8"));
                // A page that parses to the shared empty instance is reported as code -1 rather
                // than as a track.
                return track == MediaTrack.empty() ? -1 : track;
            } finally {
                // Runs on every path out of the try, including both early returns.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Connection failures, read failures and a malformed URL all give an empty track with
            // no code, so onDialogResult is not called for them.
            return MediaTrack.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Integer) {
            listener.onDialogResult(streamUri, (Integer) result);
            result = MediaTrack.empty();
        }
        listener.onShoutcastInfo((MediaTrack) result);
    }
}
