/* STAND-IN: the media servers the track data names (audio files, podcast feeds, a live stream's
 * status page). A small HTTP server on a loopback port that answers with the files of one folder,
 * by the request's path, whatever the Host header; runs and tests point the JVM's
 * http.proxyHost/http.proxyPort at it, so the data keeps its ordinary http:// addresses. */
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class MediaHost {
    private final HttpServer server;

    private MediaHost(HttpServer server) {
        this.server = server;
    }

    /**
     * Serves root on 127.0.0.1 at a free port.
     */
    public static MediaHost start(File root) throws IOException {
        return start(root, 0);
    }

    public static MediaHost start(final File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath());
                boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
                if (!inside || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
        return new MediaHost(server);
    }

    static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".html")) {
            return "text/html";
        } else if (name.endsWith(".xml") || name.endsWith(".rss")) {
            return "application/rss+xml";
        }
        return "application/octet-stream";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Sends the JVM's plain http:// connections through this host.
     */
    public MediaHost useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Usage: MediaHost FOLDER PORT
     */
    public static void main(String[] args) throws IOException {
        MediaHost host = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + host.port());
    }
}
