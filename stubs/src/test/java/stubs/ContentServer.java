package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the content server (not the real one): an HTTP file server on a loopback port that
 * serves the files of a content folder (stubs/content by default) for GET and HEAD, and answers
 * 404 for anything else. It counts the GET requests of each path. Its "video" runs elsewhere:
 * VIDEO_START answers the time it started (ms since the epoch on the NTP clock), once set.
 */
public class ContentServer {

    public static final File SAMPLE_CONTENT = new File(System.getProperty("stubs.content", "stubs/content"));

    public static final String VIDEO_START = "/video/start";

    private final File root;
    private volatile Long videoStart;
    private final Map<String, AtomicInteger> gets = new ConcurrentHashMap<>();
    private HttpServer server;

    public ContentServer(File root) {
        this.root = root;
    }

    public ContentServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    /** The server's base uri, ending with a slash. */
    public String getUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public int getRequests(String path) {
        AtomicInteger count = gets.get(path);
        return count == null ? 0 : count.get();
    }

    /** Sets when the video started, in ms since the epoch on the NTP clock. */
    public void setVideoStart(long videoStart) {
        this.videoStart = videoStart;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (!head) gets.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        File file = new File(root, path);
        boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        boolean video = VIDEO_START.equals(path) && videoStart != null;
        if (!video && (!inside || !file.isFile())) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = video ? String.valueOf(videoStart).getBytes("UTF-8") : Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
        exchange.close();
    }
}
