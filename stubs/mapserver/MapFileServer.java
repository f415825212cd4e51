/*
 * Stand-in for the Mapsforge download server (OfflineMapManager.CATALOG_URL), which cannot be
 * reached here. It serves the files of one folder over HTTP on a loopback port: HEAD answers with
 * Content-Length, GET sends a file whole (200) or from a "Range: bytes=N-" offset (206 with
 * Content-Range), and a missing file gets 404. Each file's ETag is its size and change time, and a
 * Range whose If-Range names another version gets the whole file.
 *
 * Start it with: java stubs/mapserver/MapFileServer.java <folder> [port]
 */
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class MapFileServer implements AutoCloseable {
    private final HttpServer server;
    private final Path root;

    /** Pause before each 64 KB sent, standing for a slow connection (0: none). */
    public volatile long chunkDelayMs = 0;
    /** False: Range is ignored and files are always sent whole, as some servers do. */
    public volatile boolean honourRange = true;
    /** The Range header of the last GET, or null. */
    public volatile String lastRange;

    public MapFileServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The base URL that region paths are appended to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = Files.size(file);
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            lastRange = range;
            String etag = "\"" + length + "-" + Files.getLastModifiedTime(file).toMillis() + "\"";
            String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            exchange.getResponseHeaders().set("ETag", etag);
            long from = 0;
            // Here bytes=0- gets 200 and a closed range such as bytes=N-M is ignored, sending the
            // whole file. Common HTTP servers answer both with 206 and the asked span.
            if (honourRange && range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag))) {
                from = Long.parseLong(range.substring(6, range.length() - 1));
            }
            if (from > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
                exchange.sendResponseHeaders(206, length - from);
            } else {
                exchange.sendResponseHeaders(200, length);
            }
            try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.skipNBytes(from);
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs);
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, e.g. a cancelled download.
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MapFileServer server = new MapFileServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Serving " + server.root + " at " + server.url());
    }
}
