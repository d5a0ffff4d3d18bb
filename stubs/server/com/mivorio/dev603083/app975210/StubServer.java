package com.mivorio.dev603083.app975210;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts that the app's content names: remote audio files, a podcast feed,
 * a live stream with its SHOUTcast v1 status page (/7.html), a slow host (/slow/<file>) and a host
 * that answers with HTML.
 * It serves the files under stubs/server/files on 127.0.0.1, port {@code -Dstub.port} (8765), and
 * computes the feed and the stream status from what it serves.
 */
public final class StubServer {

    static final int PORT = Integer.getInteger("stub.port", 8765);
    static final String BASE = "http://127.0.0.1:" + PORT;
    static final int MAX_LISTENERS = 32;

    private static StubServer running;
    private static Thread takeOver;

    final File root;
    private final HttpServer server;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    private StubServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server once per process and returns it, or null when another process serves the port. */
    public static synchronized StubServer start() {
        if (running == null && takeOver == null) {
            File root = new File("stubs/server/files");
            if (!root.isDirectory()) {
                root = new File(System.getProperty("user.dir"), "stubs/server/files");
            }
            try {
                running = new StubServer(root);
            } catch (java.net.BindException e) {
                // Another process's stub server serves these files on the port; this one takes
                // the port over when that process ends.
                takeOverLater(root);
                return null;
            } catch (IOException e) {
                throw new IllegalStateException("stub server could not start on port " + PORT, e);
            }
        }
        return running;
    }

    private static void takeOverLater(File root) {
        takeOver = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                    synchronized (StubServer.class) {
                        running = new StubServer(root);
                        return;
                    }
                } catch (IOException | InterruptedException e) {
                    // Still served by the other process.
                }
            }
        }, "stub-server-takeover");
        takeOver.setDaemon(true);
        takeOver.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/audio/") || path.startsWith("/feed/") && !path.endsWith(".xml")) {
                sendFile(exchange, new File(root, path.substring(1)), false);
            } else if (path.startsWith("/feed/")) {
                String name = path.substring("/feed/".length(), path.length() - ".xml".length());
                send(exchange, 200, "application/rss+xml", feed(name));
            } else if (path.startsWith("/slow/")) {
                sendFile(exchange, new File(root, "audio/" + path.substring("/slow/".length())), true);
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status());
            } else if (path.startsWith("/html")) {
                send(exchange, 200, "text/html", "<html><body>Please sign in to continue.</body></html>");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Sends an audio file; slowly: in small chunks a quarter of a second apart, as a slow host would. */
    private static void sendFile(HttpExchange exchange, File file, boolean slowly) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        int chunk = slowly ? 512 : bytes.length;
        try {
            for (int i = 0; i < bytes.length; i += chunk) {
                out.write(bytes, i, Math.min(chunk, bytes.length - i));
                out.flush();
                if (slowly) {
                    Thread.sleep(250);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** An RSS feed with one item for each audio file of the feed's folder. */
    String feed(String name) {
        File[] files = new File(root, "feed/" + name).listFiles();
        StringBuilder items = new StringBuilder();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String url = BASE + "/feed/" + name + "/" + f.getName();
                items.append("<item><title>").append(title(f)).append("</title>")
                        .append("<description>").append(f.getName()).append("</description>")
                        .append("<enclosure url=\"").append(url).append("\" length=\"").append(f.length())
                        .append("\" type=\"audio/ogg\"/></item>");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>" + name + "</title><description>Episodes of " + name + "</description>"
                + "<image><url>" + BASE + "/feed/" + name + ".png</url></image>"
                + items + "</channel></rss>";
    }

    /** Streams the stream file over and over at about its bitrate until the listener leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(root, "stream.ogg").toPath());
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(address);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("icy-name", title(new File(root, "stream.ogg")));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bitrate(bytes) * 1000 / 8 / 4);
            while (true) {
                for (int i = 0; i < bytes.length; i += chunk) {
                    out.write(bytes, i, Math.min(chunk, bytes.length - i));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** The SHOUTcast v1 status line: current,status,peak,max,unique,bitrate,songtitle. */
    synchronized String status() throws IOException {
        File file = new File(root, "stream.ogg");
        byte[] bytes = Files.readAllBytes(file.toPath());
        String line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + bitrate(bytes) + "," + title(file);
        return "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>";
    }

    /** The nominal bitrate in kbps from the Vorbis identification header. */
    static int bitrate(byte[] ogg) {
        int i = indexOf(ogg, "\u0001vorbis".getBytes(StandardCharsets.ISO_8859_1));
        return i < 0 ? 0 : readInt(ogg, i + 7 + 4 + 1 + 4 + 4) / 1000;
    }

    /** The TITLE comment of an Ogg Vorbis file, or its name without the extension. */
    static String title(File file) {
        try {
            byte[] ogg = Files.readAllBytes(file.toPath());
            int i = indexOf(ogg, "\u0003vorbis".getBytes(StandardCharsets.ISO_8859_1));
            if (i >= 0) {
                int p = i + 7;
                p += 4 + readInt(ogg, p);
                int count = readInt(ogg, p);
                p += 4;
                for (int n = 0; n < count; n++) {
                    int len = readInt(ogg, p);
                    String comment = new String(ogg, p + 4, len, StandardCharsets.UTF_8);
                    p += 4 + len;
                    if (comment.regionMatches(true, 0, "TITLE=", 0, 6)) {
                        return comment.substring(6);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Fall back to the name.
        }
        String name = file.getName();
        return name.substring(0, name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.'));
    }

    private static int readInt(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
