/*
 * Stand-in for the store server, which can't be had here. It serves the same two things the app
 * uses: the catalogue (GET store.json) and the files it points at (APKs, icons), from a data
 * folder on disk. JDK only, bound to 127.0.0.1.
 *
 * Run:   java stubs/java/store/stub/StoreServer.java [--port 8089] [--data stubs/data]
 * Tests: StoreServer s = StoreServer.start(0, Path.of("stubs/data")); s.baseUrl(); s.stop();
 *
 * <data>/store.json is a template, re-read on every request: each "icon": "x.png" becomes
 * "icon": "<baseUrl>files/x.png", and each "file": "x.apk" becomes
 * "url": "<baseUrl>files/x.apk", "md5": "<md5 of <data>/files/x.apk, computed now>".
 */
package store.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoreServer {

    private static final Pattern FILE = Pattern.compile("\"file\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern ICON = Pattern.compile("\"icon\"\\s*:\\s*\"([^\"]+)\"");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dataDir;
    private final String baseUrl;
    private volatile boolean logRequests;

    private StoreServer(HttpServer server, ExecutorService executor, Path dataDir) {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts serving dataDir on 127.0.0.1:port (0 = any free port). */
    public static StoreServer start(int port, Path dataDir) throws IOException {
        if (!Files.isRegularFile(dataDir.resolve("store.json"))) {
            throw new IllegalArgumentException("No store.json in " + dataDir.toAbsolutePath());
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-stand-in");
            t.setDaemon(true);
            return t;
        });
        StoreServer store = new StoreServer(http, executor, dataDir);
        http.createContext("/", store::handle);
        http.setExecutor(executor);
        http.start();
        return store;
    }

    /** Base URL of the store, ending with "/"; store.json and files/ live under it. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (logRequests) System.out.println(ex.getRequestMethod() + " " + path);
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain; charset=utf-8", "Method not allowed\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/store.json")) {
                byte[] body;
                try {
                    body = renderCatalogue().getBytes(StandardCharsets.UTF_8);
                } catch (IOException | UncheckedIOException e) {
                    send(ex, 500, "text/plain; charset=utf-8", (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, 200, "application/json; charset=utf-8", body);
            } else if (path.startsWith("/files/") && isPlainName(path.substring(7))
                    && Files.isRegularFile(dataDir.resolve("files").resolve(path.substring(7)))) {
                String name = path.substring(7);
                String type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
                        : name.endsWith(".png") ? "image/png" : "application/octet-stream";
                send(ex, 200, type, Files.readAllBytes(dataDir.resolve("files").resolve(name)));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Reads the template now and rewrites its icon and file entries into absolute URLs + md5. */
    private String renderCatalogue() throws IOException {
        String json = Files.readString(dataDir.resolve("store.json"), StandardCharsets.UTF_8);
        json = ICON.matcher(json).replaceAll(m -> Matcher.quoteReplacement(
                "\"icon\": \"" + fileUrl(m.group(1)) + "\""));
        return FILE.matcher(json).replaceAll(m -> Matcher.quoteReplacement(
                "\"url\": \"" + fileUrl(m.group(1)) + "\", \"md5\": \"" + md5(m.group(1)) + "\""));
    }

    private String fileUrl(String name) {
        return name.contains("://") ? name : baseUrl + "files/" + name;
    }

    private String md5(String name) {
        Path file = dataDir.resolve("files").resolve(name);
        if (!isPlainName(name) || !Files.isRegularFile(file)) {
            throw new UncheckedIOException(new IOException("store.json names a missing file: files/" + name));
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
            return HexFormat.of().formatHex(digest);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isPlainName(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8089;
        String data = "stubs/data";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--data" -> data = args[++i];
                default -> {
                    System.err.println("Usage: java StoreServer.java [--port 8089] [--data stubs/data]");
                    System.exit(2);
                }
            }
        }
        StoreServer store = start(port, Path.of(data));
        store.logRequests = true;
        System.out.println("Store stand-in serving " + data + " at " + store.baseUrl());
        Thread.currentThread().join();
    }
}
