/*
 * Runs downloads one at a time on a single worker thread, and counts open requests on the main
 * thread so it can stop itself once none are left. Each download writes a .part file, checks the
 * cancel map between reads and renames the file into place only when complete. Every outcome is a
 * local broadcast that carries all the extras of the original request. Cancelling goes by URI and
 * time: a CANCEL records a timestamp, and any request for that URI stamped at or before it is
 * cancelled, whether queued or mid-transfer. Later requests for the same URI still run.
 */
package com.mivorio.dev413647.app938445;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one after another (a start intent with no action), each FROM_URI to TO_PATH,
 * and reports each as local FileDownloader broadcasts that echo the request's extras. The CANCEL
 * action cancels the requests for FROM_URI made before its TIMESTAMP, queued or running.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.mivorio.dev413647.app938445.extra.";
    private static final String BROADCAST = "com.mivorio.dev413647.app938445.FileDownloader.broadcast.";
    /**
     * Minimum gap between PROGRESS broadcasts, in ms.
     */
    private static final long PROGRESS_MILLIS = 1000;

    /**
     * A single thread, so requests run strictly in the order they arrive and two downloads never
     * write the same file at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Cancel times by URI. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
    /** Requests not finished yet; counted on the main thread. */
    private int requests;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.mivorio.dev413647.app938445.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (uri != null) {
                // A CANCEL with no TIMESTAMP uses the current time, which cancels every request
                // for that URI sent so far.
                cancelled.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
            // With nothing in progress, the CANCEL was the only start, so the service stops right
            // away.
            if (requests == 0) {
                stopSelf();
            }
        } else {
            // Counted before queuing, so a CANCEL that arrives before the download runs does not
            // stop the service under it.
            requests++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // Posted back so that the count is only touched on the main thread. stopSelf
                    // after the last request leads to onDestroy, which shuts the executor down.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--requests == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops queued downloads and interrupts the worker thread.
        executor.shutdownNow();
        super.onDestroy();
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelled.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request with no TIMESTAMP counts as 0, so any recorded cancel applies to it. For
        // example, a cancel at 2000 cancels requests stamped 1500 or 2000 but not one stamped
        // 2500.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private Intent broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void download(Intent request) {
        // Checked before any network work, so a request cancelled while queued never opens a
        // connection.
        if (isCancelled(request)) {
            send(broadcast("CANCELLED", request));
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Unless OVERWRITE is set, an existing target counts as done without contacting the
        // server.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send(broadcast("DOWNLOADED", request));
            return;
        }
        send(broadcast("DOWNLOADING", request));
        // The file is written beside the target and renamed when complete, so the target is
        // never a part of a file.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200-299 becomes an error. For example, 404 reports a message made
            // of 404 and the server's reason text.
            if (code / 100 != 2) {
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Each entry is matched as a prefix of the lower-cased Content-Type, so an entry
            // text/html also refuses text/html; charset=utf-8. Entries only match if they are
            // themselves lower case.
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    if (type.toLowerCase().startsWith(mimeType)) {
                        send(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE",
                                getString(R.string.download_refused_type, fromUri, type)));
                        // Returns before the .part file is created, and the finally block still
                        // disconnects.
                        return;
                    }
                }
            }
            // -1 when the server sends no length, and it is passed on unchanged in TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Reading stops at end of stream or as soon as a cancel shows up, and the partial
                // data is then thrown away below.
                while ((n = in.read(buffer)) >= 0 && !isCancelled(request)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // lastProgress starts at 0, so the first chunk always reports. After that
                    // there is at most one PROGRESS per second.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        send(broadcast("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop may have ended on a cancel rather than at end of
            // stream.
            if (isCancelled(request)) {
                part.delete();
                send(broadcast("CANCELLED", request));
            } else if (part.renameTo(target)) {
                send(broadcast("DOWNLOADED", request));
            } else {
                // A failed rename goes to the catch below, which deletes the part file and reports
                // ERROR with the target path.
                throw new IOException(target.getPath());
            }
        } catch (IOException e) {
            // Removes any partial file, so the next attempt starts from nothing. Listeners that
            // saw DOWNLOADING get ERROR as the last event.
            part.delete();
            send(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.download_failed, fromUri, e.toString())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
