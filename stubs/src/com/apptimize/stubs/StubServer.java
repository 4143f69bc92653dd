/*
 * Stand-in for the servers the library talks to, which can't be had here: the experiment
 * metadata / settings server, the event and metric upload endpoint, the app-key check, the image
 * host and, in developer mode, the editor's websocket endpoint. For tests and the example only.
 *
 * It binds 127.0.0.1 only and holds no answers of its own: what it serves is what a test (or the
 * directory given to main) put there, keyed by path. Every HTTP request and every websocket message
 * that comes in is kept, so a test can look at what the code really sent.
 *
 * HTTP (com.sun.net.httpserver) on getPort(), base URL getUrl(). The websocket endpoint
 * (Java-WebSocket) listens on a second port, getWsUrl(): the code hands the server setting
 * (DebugFlags.serverUrl) as it is to URI.create() for the socket, so that setting is the ws:// URL.
 * Images, uploads and fetches use whatever absolute URLs the code builds, pointed at getUrl().
 */
package com.apptimize.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;
import java.util.zip.*;

public final class StubServer {

    /** What the server answers for one path. */
    public record Response(int status, String contentType, byte[] body) {
    }

    /** One HTTP request as it came in (query is null when there is none). */
    public record Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
        /** First value of a header (name compared ignoring case), or null. */
        public String header(String name) {
            return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty())
                    .map(e -> e.getValue().get(0)).findFirst().orElse(null);
        }

        /** The body as text, inflated first when it is compressed (gzip, zlib or raw deflate). */
        public String text() {
            return decode(body);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " (" + body.length + " bytes)";
        }
    }

    private final Map<String, Response> held = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<Request> unseenRequests = new LinkedBlockingQueue<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<String> unseenMessages = new LinkedBlockingQueue<>();
    private final HttpServer http;
    private final ExecutorService httpThreads;
    private final Editor editor;
    private volatile PrintStream log;

    /** Starts HTTP on httpPort and the websocket endpoint on wsPort (0 = any free port). */
    public StubServer(int httpPort, int wsPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        httpThreads = Executors.newCachedThreadPool();
        http.setExecutor(httpThreads);
        http.createContext("/", this::handle);
        http.start();
        editor = new Editor(this, new InetSocketAddress("127.0.0.1", wsPort));
        editor.setReuseAddr(true);
        editor.setDaemon(true);
        editor.start();
        boolean up;
        try {
            up = editor.started.await(10, TimeUnit.SECONDS) && editor.failure == null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            up = false;
        }
        if (!up) {
            stop();
            throw new IOException("websocket endpoint did not start", editor.failure);
        }
    }

    /** HTTP on port; the websocket endpoint on port + 1, or on any free port when port is 0. */
    public StubServer(int port) throws IOException {
        this(port, port == 0 ? 0 : port + 1);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Base URL of the HTTP side, without a trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public int getWsPort() {
        return editor.getPort();
    }

    /** The websocket URL: the value for the code's server setting (DebugFlags.serverUrl). */
    public String getWsUrl() {
        return "ws://127.0.0.1:" + getWsPort() + "/";
    }

    /** Logs each request and message to out (null = quiet). */
    public void setLog(PrintStream out) {
        log = out;
    }

    void log(String line) {
        PrintStream out = log;
        if (out != null) {
            out.println(line);
        }
    }

    /**
     * Holds an answer for a path. A path ending in '*' is a prefix: it answers every path that
     * starts with the rest, when no exact path and no longer prefix matches.
     */
    public void put(String path, int status, String contentType, byte[] body) {
        held.put(path, new Response(status, contentType, body));
    }

    public void put(String path, String contentType, byte[] body) {
        put(path, 200, contentType, body);
    }

    public void put(String path, String json) {
        put(path, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Makes a path answer with a bare status code (e.g. 403 for a refused key check). */
    public void refuse(String path, int status) {
        put(path, status, "text/plain; charset=utf-8", new byte[0]);
    }

    public void remove(String path) {
        held.remove(path);
    }

    Response lookup(String path) {
        Response exact = held.get(path);
        if (exact != null) {
            return exact;
        }
        String best = null;
        for (String key : held.keySet()) {
            if (key.endsWith("*") && path.startsWith(key.substring(0, key.length() - 1))
                    && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : held.get(best);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Map<String, List<String>> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, List.copyOf(v)));
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Request request = new Request(method, path, exchange.getRequestURI().getRawQuery(),
                    Collections.unmodifiableMap(headers), body);
            requests.add(request);
            unseenRequests.add(request);
            log("http " + request);

            Response response = lookup(path);
            if (response == null && !method.equals("GET") && !method.equals("HEAD")) {
                // Nothing held for an upload: accept it with an empty JSON object, which the
                // code's JSON parsers (and the key check, whose blank expected value it matches) take.
                response = new Response(200, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
            }
            if (response == null) {
                response = new Response(404, null, null);
            }
            if (response.contentType() != null) {
                exchange.getResponseHeaders().set("Content-Type", response.contentType());
            }
            byte[] out = response.body() == null ? new byte[0] : response.body();
            boolean noBody = method.equals("HEAD") || response.status() == 204 || response.status() == 304 || out.length == 0;
            exchange.sendResponseHeaders(response.status(), noBody ? -1 : out.length);
            if (!noBody) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
        }
    }

    /** Every HTTP request so far, oldest first (a snapshot). */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Requests so far whose path starts with pathPrefix. */
    public List<Request> requests(String pathPrefix) {
        return requests.stream().filter(r -> r.path().startsWith(pathPrefix)).toList();
    }

    /** The next request not yet returned by this method, waiting up to timeoutMillis; null on timeout. */
    public Request awaitRequest(long timeoutMillis) throws InterruptedException {
        return unseenRequests.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Every websocket message received so far (binary ones decoded as by Request.text()). */
    public List<String> messages() {
        return new ArrayList<>(messages);
    }

    /** The next websocket message not yet returned by this method, or null after timeoutMillis. */
    public String awaitMessage(long timeoutMillis) throws InterruptedException {
        return unseenMessages.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Waits until at least one websocket client is connected; false on timeout. */
    public boolean awaitClient(long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        synchronized (editor) {
            while (editor.getConnections().isEmpty()) {
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) {
                    return false;
                }
                editor.wait(left);
            }
        }
        return true;
    }

    /** Sends a text message to every connected websocket client; returns how many got it. */
    public int send(String text) {
        int sent = 0;
        for (WebSocket socket : editor.getConnections()) {
            if (socket.isOpen()) {
                socket.send(text);
                sent++;
            }
        }
        return sent;
    }

    public void stop() {
        http.stop(0);
        httpThreads.shutdownNow();
        try {
            editor.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Bytes as text: gzip and zlib data are inflated; other bytes that are not UTF-8 are tried as raw deflate. */
    static String decode(byte[] data) {
        try {
            if (data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
                return utf8(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes());
            }
            if (data.length >= 2 && (data[0] & 0x0f) == 8 && (((data[0] & 0xff) << 8) | (data[1] & 0xff)) % 31 == 0) {
                return utf8(new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes());
            }
            return utf8(data);
        } catch (IOException notCompressed) {
            try {
                return utf8(new InflaterInputStream(new ByteArrayInputStream(data), new Inflater(true)).readAllBytes());
            } catch (IOException notDeflate) {
                return new String(data, StandardCharsets.UTF_8);
            }
        }
    }

    private static String utf8(byte[] data) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
    }

    /** The websocket side: keeps what clients send, lets the server push text to them. */
    static final class Editor extends WebSocketServer {
        final StubServer owner;
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Editor(StubServer owner, InetSocketAddress address) {
            super(address);
            this.owner = owner;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            owner.log("ws open " + handshake.getResourceDescriptor());
            synchronized (this) {
                notifyAll();
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            owner.log("ws closed " + code + " " + reason);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received(message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            byte[] data = new byte[message.remaining()];
            message.get(data);
            received(decode(data));
        }

        private void received(String text) {
            owner.messages.add(text);
            owner.unseenMessages.add(text);
            owner.log("ws message " + text);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex; // the server itself failed (e.g. the port is taken)
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    /** java StubServer PORT [DIR]: serves the files under DIR (path = "/" + relative path). */
    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: StubServer PORT [DIR]   (PORT 0 = any free port)");
            System.exit(2);
        }
        StubServer server = new StubServer(Integer.parseInt(args[0]));
        if (args.length == 2) {
            Path root = Paths.get(args[1]).toAbsolutePath();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    String path = "/" + root.relativize(file).toString().replace('\\', '/');
                    server.put(path, contentType(file.toString()), Files.readAllBytes(file));
                }
            }
        }
        server.setLog(System.out);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("http " + server.getUrl() + "/  websocket " + server.getWsUrl());
        Thread.currentThread().join(); // serve until killed (Ctrl-C)
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return Map.of("json", "application/json; charset=utf-8", "png", "image/png", "jpg", "image/jpeg",
                "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp", "txt", "text/plain; charset=utf-8")
                .getOrDefault(ext, "application/octet-stream");
    }
}
