/*
 * Stand-in for the servers the library talks to, which can't be had here: the experiment
 * metadata / settings server, the event and metric upload endpoint, the app-key check, the image
 * host and, in developer mode, the editor's websocket endpoint. For tests and the example only.
 *
 * It binds 127.0.0.1 only and holds no answers of its own: what it serves is what a test (or the
 * directory given to main) put there, keyed by path. Every HTTP request and every websocket message
 * that comes in is kept, so a test can look at what the code really sent.
 *
 * One port (NanoHTTPD's NanoWSD) serves both HTTP and websocket upgrades: the code uses its one
 * server setting (DebugFlags.serverUrl) as the HTTP base and hands the same value to the socket,
 * so that setting is getUrl(). getWsUrl() is the same port as a ws:// URL.
 * Images, uploads and fetches use whatever absolute URLs the code builds, pointed at getUrl().
 */
package com.apptimize.stubs;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.*;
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

    /**
     * One HTTP request as it came in (query is null when there is none). Header names are lower
     * case, one value each; a header sent with a blank name is kept under "".
     */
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
    private final Set<Editor> editors = new LinkedHashSet<>(); // open websocket clients; guarded by itself
    private final Server server;
    private volatile PrintStream log;

    /** Serves HTTP and the websocket endpoint on port (0 = any free port). */
    public StubServer(int port) throws IOException {
        server = new Server(this, port);
        server.start(0, true); // no read timeout: an idle websocket must stay open
    }

    public int getPort() {
        return server.getListeningPort();
    }

    /** Base URL, without a trailing slash: the value for the code's server setting (DebugFlags.serverUrl). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The websocket endpoint: the same port as getUrl(). */
    public String getWsUrl() {
        return "ws://127.0.0.1:" + getPort() + "/";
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

    private NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] body = length == null ? new byte[0] : session.getInputStream().readNBytes(Integer.parseInt(length.trim()));
        Map<String, List<String>> headers = new LinkedHashMap<>();
        session.getHeaders().forEach((k, v) -> headers.put(k, List.of(v)));
        headers.keySet().removeAll(List.of("remote-addr", "http-client-ip")); // added by NanoHTTPD, not sent
        String method = session.getMethod().name();
        String path = session.getUri(); // NanoHTTPD hands it percent-decoded
        // the query string is left over from the last request on the connection when this one has none
        String query = session.getParameters().isEmpty() ? null : session.getQueryParameterString();
        Request request = new Request(method, path, query, Collections.unmodifiableMap(headers), body);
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
        byte[] out = response.body() == null || method.equals("HEAD") ? new byte[0] : response.body();
        return NanoHTTPD.newFixedLengthResponse(new Status(response.status()), response.contentType(),
                new ByteArrayInputStream(out), out.length);
    }

    /** Any status code, with the reason NanoHTTPD knows for it. */
    record Status(int code) implements NanoHTTPD.Response.IStatus {
        @Override
        public String getDescription() {
            NanoHTTPD.Response.Status known = NanoHTTPD.Response.Status.lookup(code);
            return known != null ? known.getDescription() : code + " Status";
        }

        @Override
        public int getRequestStatus() {
            return code;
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
        synchronized (editors) {
            while (editors.isEmpty()) {
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) {
                    return false;
                }
                editors.wait(left);
            }
        }
        return true;
    }

    /** Sends a text message to every connected websocket client; returns how many got it. */
    public int send(String text) {
        List<Editor> open;
        synchronized (editors) {
            open = new ArrayList<>(editors);
        }
        int sent = 0;
        for (Editor socket : open) {
            try {
                if (socket.isOpen()) {
                    socket.send(text);
                    sent++;
                }
            } catch (IOException e) {
                log("ws send failed " + e);
            }
        }
        return sent;
    }

    public void stop() {
        server.stop();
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

    /** The one port: websocket upgrades go to an Editor, every other request to handle(). */
    static final class Server extends NanoWSD {
        final StubServer owner;

        Server(StubServer owner, int port) {
            super("127.0.0.1", port);
            this.owner = owner;
        }

        @Override
        protected NanoHTTPD.Response serveHttp(IHTTPSession session) {
            try {
                return owner.handle(session);
            } catch (IOException | RuntimeException e) {
                owner.log("http failed " + e);
                return newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
            }
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return new Editor(owner, handshake);
        }

        @Override
        protected boolean useGzipWhenAccepted(NanoHTTPD.Response response) {
            return false; // answer bodies go out as they were put
        }
    }

    /** One websocket client: keeps what it sends, lets the server push text to it. */
    static final class Editor extends NanoWSD.WebSocket {
        final StubServer owner;

        Editor(StubServer owner, NanoHTTPD.IHTTPSession handshake) {
            super(handshake);
            this.owner = owner;
        }

        @Override
        protected void onOpen() {
            owner.log("ws open " + getHandshakeRequest().getUri());
            synchronized (owner.editors) {
                owner.editors.add(this);
                owner.editors.notifyAll();
            }
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean remote) {
            owner.log("ws closed " + code + " " + reason);
            synchronized (owner.editors) {
                owner.editors.remove(this);
            }
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame frame) {
            String text = frame.getOpCode() == NanoWSD.WebSocketFrame.OpCode.Binary
                    ? decode(frame.getBinaryPayload()) : frame.getTextPayload();
            owner.messages.add(text);
            owner.unseenMessages.add(text);
            owner.log("ws message " + text);
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException e) {
            owner.log("ws failed " + e);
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
