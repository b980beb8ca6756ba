// Stand-in for the app's lesson server, which is not reachable here: a small HTTP server
// on 127.0.0.1 that answers GET /<path> with the file at that path under a root folder.
package lessonserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LessonServer {
    private final Path root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    /** Binds to 127.0.0.1 on the given port (0 for any free port); start() begins serving. */
    public LessonServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile().toPath();
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            File file = find(exchange.getRequestURI());
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** The file under the root that the request names, or null for none. */
    private File find(URI uri) throws IOException {
        String path = uri.getPath();
        if (path == null || path.contains("..")) {
            return null;
        }
        File file;
        try {
            file = root.resolve(path.replaceFirst("^/+", "")).toFile().getCanonicalFile();
        } catch (InvalidPathException e) {
            return null;
        }
        if (!file.toPath().startsWith(root) || !file.isFile()) {
            return null;
        }
        return file;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    /** Serves the folder args[0] on port args[1] until killed. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: LessonServer <folder> <port>");
            System.exit(2);
        }
        LessonServer server = new LessonServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println(server.getUrl());
    }
}
