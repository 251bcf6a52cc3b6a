// Stand-in for the SHOUTcast-style stream server that the live-stream and remote tracks name
// (http://localhost:8765/...). Tests and the start command run it; the app only talks to it.
//   /7.html    the status line current,status,peak,max,unique,bitrate,song, from its own state
//   /stream    the live stream: stream.mp3 looped in real time while a listener stays connected
//   /files/x   the files in its folder (stubs/www): remote tracks and downloads
//   /          the station's web page, which /7.html also answers while the status page is private
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class ShoutcastServer {

    public static final int PORT = 8765;
    /** Real-time length of stream.mp3, the pause between two of its loops. */
    private static final long STREAM_LOOP_MILLIS = 2000;

    private static ShoutcastServer shared;

    private final File folder;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    /**
     * The maximum is never enforced: stream() admits every listener, whereas a real SHOUTcast
     * server refuses listeners past its maximum.
     */
    private int maxListeners = 32;
    private int bitrate = 16;
    private String song = "The Examples - Night Drive";
    private boolean statusPagePublic = true;

    private ShoutcastServer(File folder) {
        this.folder = folder;
    }

    /** The server on localhost:8765 serving stubs/www, started on first use. */
    public static synchronized ShoutcastServer shared() throws IOException {
        if (shared == null) {
            ShoutcastServer server = new ShoutcastServer(new File("stubs/www"));
            HttpServer http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "shoutcast-server");
                thread.setDaemon(true);
                return thread;
            }));
            http.createContext("/", server::handle);
            http.start();
            shared = server;
        }
        return shared;
    }

    public synchronized void setSong(String song) {
        this.song = song;
    }

    public synchronized void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /** A private status page is answered with the station's web page, as such servers do. */
    public synchronized void setStatusPagePublic(boolean statusPagePublic) {
        this.statusPagePublic = statusPagePublic;
    }

    public synchronized int getCurrentListeners() {
        return currentListeners;
    }

    synchronized String statusLine() {
        // Stream status here is 1 while listeners are below the maximum, whereas a real SHOUTcast
        // server reports 1 when a source is connected.
        return currentListeners + "," + (currentListeners < maxListeners ? 1 : 0) + "," + peakListeners + ","
            + maxListeners + "," + uniqueListeners.size() + "," + bitrate + "," + song;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                boolean open;
                synchronized (this) {
                    open = statusPagePublic;
                }
                if (open) {
                    send(exchange, 200, "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
                } else {
                    sendFile(exchange, new File(folder, "index.html"));
                }
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.startsWith("/files/") && !path.contains("..")) {
                sendFile(exchange, new File(folder, path.substring("/files/".length())));
            } else if (path.equals("/") || path.equals("/index.html")) {
                sendFile(exchange, new File(folder, "index.html"));
            } else {
                sendNotFound(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, "stream.mp3").toPath());
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(listener);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // No icy-metaint header or in-stream title is ever sent, even to a client asking with
        // "Icy-MetaData: 1" as SHOUTcast servers honour. The song is available only on /7.html.
        exchange.getResponseHeaders().set("icy-name", "Example Radio");
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(audio);
                out.flush();
                Thread.sleep(STREAM_LOOP_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            sendNotFound(exchange);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".mp3") ? "audio/mpeg"
            : name.endsWith(".ogg") ? "audio/ogg"
            : name.endsWith(".html") ? "text/html"
            : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
