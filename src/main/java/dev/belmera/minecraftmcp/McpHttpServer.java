/*
 * Serves MCP JSON-RPC and a few read-only GET routes over a small blocking HTTP/1.1 server. start
 * binds a ServerSocket and starts a daemon accept thread. Each accepted socket goes to a cached
 * worker pool, where handleSocket reads one request, routes it, writes one response and closes the
 * connection. route checks origin and token before passing POST bodies on /mcp to
 * McpProtocol.handle, and request-level failures travel as RequestException with an HTTP status.
 * The volatile running flag is shared by start, close and the accept loop, and close is what stops
 * accepting.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class McpHttpServer implements AutoCloseable {
    /**
     * HTML escaping is off and nulls are serialized, so the parse-error reply keeps its "id": null
     * member in the output.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    /**
     * Per-line byte cap for the request line, header lines, chunk-size lines and trailers;
     * readRequest also caps all header lines together at 64 KiB.
     */
    private static final int MAX_HEADER_LINE = 16 * 1024;

    private final McpConfig config;
    private final McpProtocol protocol;
    private final ExecutorService workers;
    /**
     * Volatile because start and close write it under the monitor while the accept thread reads it
     * without locking.
     */
    private volatile boolean running;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public McpHttpServer(McpConfig config, McpProtocol protocol) {
        this.config = config;
        this.protocol = protocol;
        AtomicInteger index = new AtomicInteger();
        // Daemon threads keep pool workers from holding the JVM open; names are numbered from 1 in
        // creation order.
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "minecraft-mcp-http-" + index.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        this.workers = Executors.newCachedThreadPool(factory);
    }

    /**
     * Does nothing if already running.
     */
    public synchronized void start() throws IOException {
        if (running) return;
        InetAddress address = InetAddress.getByName(config.host);
        // The loopback check runs before any socket is created, so a refused remote bind leaves
        // nothing open.
        if (!address.isLoopbackAddress() && !config.allowRemoteBind) {
            throw new IOException("Remote MCP bind requires allowRemoteBind=true");
        }
        serverSocket = new ServerSocket();
        // Must be set before bind, because address reuse only takes effect on an unbound socket.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, config.port));
        // Set only after bind succeeds, so a bind failure leaves running false and start can be
        // called again.
        running = true;
        acceptThread = new Thread(this::acceptLoop, "minecraft-mcp-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        MinecraftMcpMod.LOGGER.info("Minecraft MCP listening at {}", endpoint());
    }

    public String endpoint() {
        String host = config.host.contains(":") ? "[" + config.host + "]" : config.host;
        return "http://" + host + ":" + config.port + "/mcp";
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                // The timeout bounds every blocking read on this connection; a client that stalls
                // longer gets an IOException that handleSocket logs at debug level.
                socket.setSoTimeout(config.requestTimeoutMs);
                socket.setTcpNoDelay(true);
                workers.execute(() -> handleSocket(socket));
            } catch (IOException exception) {
                // After close, accept throws because the socket is closed; running is already
                // false then, so the warning is suppressed and the loop ends.
                if (running) MinecraftMcpMod.LOGGER.warn("MCP accept failed", exception);
            }
        }
    }

    private void handleSocket(Socket socket) {
        // All three resources close when the block exits, so each connection carries exactly one
        // request and response, matching the Connection: close header.
        try (socket;
             InputStream input = new BufferedInputStream(socket.getInputStream());
             OutputStream output = new BufferedOutputStream(socket.getOutputStream())) {
            try {
                HttpRequest request = readRequest(input);
                HttpResponse response = route(request);
                // The request's Origin header is passed along so writeResponse can add CORS
                // headers for allowed origins.
                writeResponse(output, response, request.headers.get("origin"));
            } catch (RequestException exception) {
                // Error replies for unreadable requests pass a null origin, so they carry no CORS
                // headers.
                writeResponse(output, jsonResponse(exception.status, JsonUtil.object("error", exception.getMessage())), null);
            }
        } catch (Throwable throwable) {
            MinecraftMcpMod.LOGGER.debug("MCP HTTP connection failed", throwable);
        }
    }

    private HttpResponse route(HttpRequest request) throws RequestException {
        // Preflight is answered on any path before the token check, since browsers send OPTIONS
        // without credentials; only the origin is checked.
        if ("OPTIONS".equals(request.method)) {
            if (!originAllowed(request.headers.get("origin"))) return jsonResponse(403, JsonUtil.object("error", "Origin rejected"));
            return new HttpResponse(204, "No Content", "text/plain; charset=utf-8", new byte[0], Map.of(
                    "Access-Control-Allow-Methods", "POST, GET, OPTIONS",
                    "Access-Control-Allow-Headers", "Content-Type, Accept, Authorization, MCP-Protocol-Version"));
        }
        // The health route needs neither an allowed origin nor a token.
        if ("/health".equals(request.path) && "GET".equals(request.method)) {
            return jsonResponse(200, JsonUtil.object("ok", true, "server", "minecraft-mcp-neoforge", "version", MinecraftMcpMod.VERSION, "endpoint", endpoint()));
        }
        if ("/context".equals(request.path) && "GET".equals(request.method)) {
            if (!originAllowed(request.headers.get("origin"))) return jsonResponse(403, JsonUtil.object("error", "Origin rejected"));
            if (!authorized(request.headers)) return jsonResponse(401, JsonUtil.object("error", "Unauthorized"));
            return jsonResponse(200, PersistentMemory.compactSnapshot());
        }
        if ("/notes".equals(request.path) && "GET".equals(request.method)) {
            if (!originAllowed(request.headers.get("origin"))) return jsonResponse(403, JsonUtil.object("error", "Origin rejected"));
            if (!authorized(request.headers)) return jsonResponse(401, JsonUtil.object("error", "Unauthorized"));
            return jsonResponse(200, PersistentMemory.notesSnapshot("", 64));
        }
        if ("/events".equals(request.path) && "GET".equals(request.method)) {
            if (!originAllowed(request.headers.get("origin"))) return jsonResponse(403, JsonUtil.object("error", "Origin rejected"));
            if (!authorized(request.headers)) return jsonResponse(401, JsonUtil.object("error", "Unauthorized"));
            // Values are clamped rather than rejected, e.g. since_seq=-5 becomes 0 and limit=10000
            // becomes 4096; a non-numeric value gives 400.
            long since = queryLong(request.query, "since_seq", 0L, 0L, Long.MAX_VALUE);
            int limit = (int) queryLong(request.query, "limit", 100L, 1L, 4096L);
            return jsonResponse(200, EventJournal.readSince(since, limit));
        }
        // Any other path gets 404, before the origin or token is checked.
        if (!"/mcp".equals(request.path)) {
            return jsonResponse(404, JsonUtil.object("error", "Not found"));
        }
        if (!originAllowed(request.headers.get("origin"))) {
            return jsonResponse(403, JsonUtil.object("error", "Origin rejected"));
        }
        if (!authorized(request.headers)) {
            // The WWW-Authenticate header tells clients that a bearer token is expected.
            return new HttpResponse(401, "Unauthorized", "application/json; charset=utf-8",
                    GSON.toJson(JsonUtil.object("error", "Missing or invalid bearer token")).getBytes(StandardCharsets.UTF_8),
                    Map.of("WWW-Authenticate", "Bearer"));
        }
        // GET and DELETE on /mcp are refused with an explanation because every reply is a single
        // JSON body, with no stream.
        if ("GET".equals(request.method) || "DELETE".equals(request.method)) {
            return jsonResponse(405, JsonUtil.object("error", "This server uses JSON responses only; send MCP messages with POST"));
        }
        if (!"POST".equals(request.method)) {
            return jsonResponse(405, JsonUtil.object("error", "Method not allowed"));
        }
        String contentType = request.headers.getOrDefault("content-type", "");
        // Prefix match, so "application/json; charset=utf-8" passes; a missing header counts as
        // empty and is refused.
        if (!contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
            return jsonResponse(415, JsonUtil.object("error", "Content-Type must be application/json"));
        }
        String protocolVersion = request.headers.get("mcp-protocol-version");
        // A missing version header is accepted; one that is present must be in the supported set.
        if (protocolVersion != null && !McpProtocol.SUPPORTED_PROTOCOLS.contains(protocolVersion)) {
            return jsonResponse(400, JsonUtil.object("error", "Unsupported MCP-Protocol-Version: " + protocolVersion));
        }
        JsonObject message;
        try {
            // getAsJsonObject throws for arrays and primitives, so a batch array or scalar body is
            // answered as a parse error as well.
            message = JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException exception) {
            // JSON-RPC parse-error code -32700 inside an HTTP 400, with a null id since none could
            // be read.
            return jsonResponse(400, JsonUtil.object("jsonrpc", "2.0", "id", null, "error", JsonUtil.object("code", -32700, "message", "Parse error")));
        }
        JsonObject response = protocol.handle(message);
        // A null result from the protocol means there is nothing to reply, so the server answers
        // 202 with an empty body.
        if (response == null) {
            return new HttpResponse(202, "Accepted", "application/json; charset=utf-8", new byte[0], Map.of());
        }
        return jsonResponse(200, response);
    }

    private HttpRequest readRequest(InputStream input) throws IOException, RequestException {
        String requestLine = readLine(input, MAX_HEADER_LINE);
        if (requestLine == null || requestLine.isBlank()) throw new RequestException(400, "Missing request line");
        // Limit 3 keeps the version intact, e.g. "POST /mcp?x=1 HTTP/1.1" splits into method,
        // target and "HTTP/1.1".
        String[] parts = requestLine.split(" ", 3);
        if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) throw new RequestException(400, "Malformed request line");
        Map<String, String> headers = new HashMap<>();
        // Counts characters without the CRLF terminators, starting with the request line.
        int headerBytes = requestLine.length();
        while (true) {
            String line = readLine(input, MAX_HEADER_LINE);
            if (line == null) throw new EOFException("Unexpected EOF in headers");
            headerBytes += line.length();
            if (headerBytes > 64 * 1024) throw new RequestException(431, "Headers too large");
            if (line.isEmpty()) break;
            int colon = line.indexOf(':');
            // A missing colon or one at position 0 (empty name) is rejected.
            if (colon <= 0) throw new RequestException(400, "Malformed header");
            // Names are lowercased for lookup; a repeated header overwrites the earlier value.
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        byte[] body;
        // Chunked transfer encoding takes precedence over any Content-Length header.
        if (headers.getOrDefault("transfer-encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
            body = readChunkedBody(input);
        } else {
            // With neither header the body is empty.
            int length = 0;
            if (headers.containsKey("content-length")) {
                try {
                    length = Integer.parseInt(headers.get("content-length"));
                } catch (NumberFormatException exception) {
                    throw new RequestException(400, "Invalid Content-Length");
                }
            }
            // The declared length is checked before reading, so an oversized body is never
            // buffered.
            if (length < 0 || length > config.maxRequestBytes) throw new RequestException(413, "Request body too large");
            body = input.readNBytes(length);
            // readNBytes returns fewer bytes only at end of stream, which means the client sent
            // less than it declared.
            if (body.length != length) throw new RequestException(400, "Truncated request body");
        }
        String rawPath = parts[1];
        int query = rawPath.indexOf('?');
        String path = query >= 0 ? rawPath.substring(0, query) : rawPath;
        // A key without '=' maps to an empty value; the method is uppercased, while the path is
        // kept as sent.
        Map<String, String> queryValues = query >= 0 ? parseQuery(rawPath.substring(query + 1)) : Map.of();
        return new HttpRequest(parts[0].toUpperCase(Locale.ROOT), path, queryValues, headers, body);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        // Repeated keys keep the last value; URLDecoder also turns '+' into a space.
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String rawKey = equals >= 0 ? pair.substring(0, equals) : pair;
            String rawValue = equals >= 0 ? pair.substring(equals + 1) : "";
            values.put(URLDecoder.decode(rawKey, StandardCharsets.UTF_8), URLDecoder.decode(rawValue, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static long queryLong(Map<String, String> query, String key, long fallback, long minimum, long maximum) throws RequestException {
        String value = query.get(key);
        if (value == null || value.isBlank()) return fallback;
        try {
            // Out-of-range numbers are clamped into [minimum, maximum]; text too large for a long
            // fails to parse and gives 400.
            return Math.max(minimum, Math.min(maximum, Long.parseLong(value)));
        } catch (NumberFormatException exception) {
            throw new RequestException(400, "Invalid query parameter " + key);
        }
    }

    private byte[] readChunkedBody(InputStream input) throws IOException, RequestException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(input, MAX_HEADER_LINE);
            if (sizeLine == null) throw new RequestException(400, "Truncated chunked body");
            int semicolon = sizeLine.indexOf(';');
            // Chunk extensions after ';' are dropped, e.g. "1a;name=x" reads as hex 1a, which is
            // 26 bytes.
            String hex = (semicolon >= 0 ? sizeLine.substring(0, semicolon) : sizeLine).trim();
            int size;
            try {
                size = Integer.parseUnsignedInt(hex, 16);
            } catch (NumberFormatException exception) {
                throw new RequestException(400, "Invalid chunk size");
            }
            if (size == 0) {
                String trailer;
                // Trailer lines are read and discarded up to the blank line or end of stream.
                do { trailer = readLine(input, MAX_HEADER_LINE); } while (trailer != null && !trailer.isEmpty());
                return body.toByteArray();
            }
            // The sum is taken as a long so a large chunk size can't overflow int and slip past
            // the limit.
            if (body.size() + (long) size > config.maxRequestBytes) throw new RequestException(413, "Request body too large");
            byte[] chunk = input.readNBytes(size);
            if (chunk.length != size) throw new RequestException(400, "Truncated chunk");
            body.write(chunk);
            // Limit 2 is enough for the CRLF after each chunk; readLine turns it into an empty
            // string, and any other data is rejected.
            String ending = readLine(input, 2);
            if (ending == null || !ending.isEmpty()) throw new RequestException(400, "Invalid chunk ending");
        }
    }

    private boolean authorized(Map<String, String> headers) {
        // An empty configured token turns off authentication for every route.
        if (config.bearerToken.isEmpty()) return true;
        String auth = headers.getOrDefault("authorization", "");
        String direct = headers.getOrDefault("x-minecraft-mcp-token", "");
        // The token is accepted either as "Bearer <token>" in Authorization or bare in
        // x-minecraft-mcp-token; the scheme word is case-sensitive.
        return constantTimeEquals(auth, "Bearer " + config.bearerToken) || constantTimeEquals(direct, config.bearerToken);
    }

    private boolean originAllowed(String origin) {
        // Requests without an Origin header, such as those from non-browser clients, are allowed.
        if (origin == null || origin.isBlank() || config.allowBrowserOrigins) return true;
        String lower = origin.toLowerCase(Locale.ROOT);
        return lower.matches("^https?://(localhost|127\\.0\\.0\\.1|\\[::1])(?::[0-9]+)?$");
    }

    private static boolean constantTimeEquals(String left, String right) {
        byte[] leftBytes = left.getBytes(StandardCharsets.UTF_8);
        byte[] rightBytes = right.getBytes(StandardCharsets.UTF_8);
        // The length difference is folded in first, and the loop runs over the longer length with
        // zero padding, so the loop never ends early at the first differing byte.
        int diff = leftBytes.length ^ rightBytes.length;
        int max = Math.max(leftBytes.length, rightBytes.length);
        for (int i = 0; i < max; i++) {
            byte av = i < leftBytes.length ? leftBytes[i] : 0;
            byte bv = i < rightBytes.length ? rightBytes[i] : 0;
            diff |= av ^ bv;
        }
        return diff == 0;
    }

    /**
     * Reads bytes as ISO-8859-1 (one char per byte) until CRLF and returns the line without it,
     * e.g. "Host: a\r\n" gives "Host: a". A bare LF is kept as data. End of stream gives null with
     * nothing read, or the partial line otherwise. More than maxLength bytes gives 431.
     */
    private static String readLine(InputStream input, int maxLength) throws IOException, RequestException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int previous = -1;
        while (buffer.size() <= maxLength) {
            int value = input.read();
            if (value == -1) return buffer.size() == 0 ? null : buffer.toString(StandardCharsets.ISO_8859_1);
            if (previous == '\r' && value == '\n') {
                byte[] bytes = buffer.toByteArray();
                return new String(bytes, 0, Math.max(0, bytes.length - 1), StandardCharsets.ISO_8859_1);
            }
            buffer.write(value);
            previous = value;
        }
        throw new RequestException(431, "HTTP line too long");
    }

    private static HttpResponse jsonResponse(int status, JsonObject body) {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        // The status line's reason phrase comes from reason(status).
        return new HttpResponse(status, reason(status), "application/json; charset=utf-8", bytes, Map.of());
    }

    private void writeResponse(OutputStream output, HttpResponse response, String origin) throws IOException {
        StringBuilder headers = new StringBuilder();
        headers.append("HTTP/1.1 ").append(response.status).append(' ').append(response.reason).append("\r\n");
        headers.append("Content-Type: ").append(response.contentType).append("\r\n");
        // Content-Length is the byte length of the body, so clients know where the body ends
        // without chunking.
        headers.append("Content-Length: ").append(response.body.length).append("\r\n");
        headers.append("Connection: close\r\n");
        headers.append("Cache-Control: no-store\r\n");
        // Every response advertises the latest protocol version, whatever version the request
        // asked for.
        headers.append("MCP-Protocol-Version: ").append(McpProtocol.LATEST_PROTOCOL).append("\r\n");
        // The exact request origin is echoed only when it passes originAllowed; Vary: Origin keeps
        // caches from reusing the reply for another origin.
        if (origin != null && originAllowed(origin)) {
            headers.append("Access-Control-Allow-Origin: ").append(origin).append("\r\n");
            headers.append("Vary: Origin\r\n");
        }
        for (Map.Entry<String, String> header : response.extraHeaders.entrySet()) {
            headers.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        headers.append("\r\n");
        output.write(headers.toString().getBytes(StandardCharsets.ISO_8859_1));
        output.write(response.body);
        output.flush();
    }

    /**
     * Statuses not listed fall back to "Error".
     */
    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 202 -> "Accepted";
            case 204 -> "No Content";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 411 -> "Length Required";
            case 413 -> "Payload Too Large";
            case 415 -> "Unsupported Media Type";
            case 431 -> "Request Header Fields Too Large";
            default -> "Error";
        };
    }

    @Override
    public synchronized void close() {
        // running is cleared before the socket is closed so the accept loop treats the resulting
        // exception as shutdown.
        running = false;
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (IOException ignored) {}
        }
        // Workers are interrupted, and in-flight connections are not waited for.
        workers.shutdownNow();
    }

    /**
     * The header map has lowercased names, the query map has decoded values, and the body is the
     * raw bytes, already de-chunked when chunked.
     */
    private record HttpRequest(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {}
    private record HttpResponse(int status, String reason, String contentType, byte[] body, Map<String, String> extraHeaders) {}
    /**
     * Carries the HTTP status that handleSocket uses for the JSON error reply, with the message as
     * its "error" text.
     */
    private static final class RequestException extends Exception {
        private final int status;
        private RequestException(int status, String message) { super(message); this.status = status; }
    }
}
