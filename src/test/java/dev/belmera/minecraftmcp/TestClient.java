package dev.belmera.minecraftmcp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * Starts the stand-in client once per test JVM, as the README's start does but without standard
 * input, in a temporary game dir with the server on a free loopback port; then speaks raw HTTP.
 */
final class TestClient {
    static final Path GAME_DIR;
    static final int PORT;
    static final Minecraft MINECRAFT;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("minecraft-mcp-test");
            try (ServerSocket socket = new ServerSocket(0)) {
                PORT = socket.getLocalPort();
            }
            Files.createDirectories(GAME_DIR.resolve("config"));
            Files.writeString(GAME_DIR.resolve("config/minecraft_mcp.json"), "{\"port\": " + PORT + "}");
            MINECRAFT = Main.start(GAME_DIR);
        } catch (IOException exception) {
            // After this, every later use of TestClient in the JVM fails with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(exception);
        }
    }

    private TestClient() {
    }

    record Response(int status, Map<String, String> headers, String body) {
        JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** Sends the request head (without the final blank line) and body as they are, and reads the whole answer. */
    static Response raw(String head, byte[] body) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            OutputStream output = socket.getOutputStream();
            // raw appends the blank line that ends the head. The head goes out as ISO-8859-1 and
            // the body unchanged.
            output.write((head + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            output.write(body);
            output.flush();
            InputStream input = socket.getInputStream();
            // readAllBytes blocks until the server closes the connection, so this relies on one
            // answer per connection.
            String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            int split = text.indexOf("\r\n\r\n");
            String[] lines = text.substring(0, split).split("\r\n");
            Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                // Header names are lower-cased so lookups ignore case; a repeated header keeps its
                // last value.
                headers.put(lines[i].substring(0, colon).toLowerCase(), lines[i].substring(colon + 1).trim());
            }
            // The status is the second word of the status line, e.g. "HTTP/1.1 401 Unauthorized"
            // gives 401.
            return new Response(Integer.parseInt(lines[0].split(" ")[1]), headers, text.substring(split + 4));
        }
    }

    static Response request(String method, String path, String extraHeaders, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // extraHeaders is appended right after the Content-Length value, so it must start with
        // "\r\n" or be empty. The length counts UTF-8 bytes, not characters.
        return raw(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + bytes.length + extraHeaders, bytes);
    }

    static Response post(String json) throws IOException {
        return request("POST", "/mcp", "\r\nContent-Type: application/json", json);
    }

    static JsonObject rpc(String method, String params) throws IOException {
        // The id is always 7, which the error tests check.
        return post("{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}").json();
    }

    /** The tools/call result object: content, isError and structuredContent. */
    static JsonObject callResult(String tool, String arguments) throws IOException {
        return rpc("tools/call", "{\"name\":\"" + tool + "\",\"arguments\":" + arguments + "}").getAsJsonObject("result");
    }

    /** The structured value of a tool call that must succeed. */
    static JsonObject call(String tool, String arguments) throws IOException {
        JsonObject result = callResult(tool, arguments);
        if (result.get("isError").getAsBoolean()) throw new AssertionError(tool + " failed: " + result.get("structuredContent"));
        return result.getAsJsonObject("structuredContent");
    }

    /** The error message of a tool call that must fail. */
    static String callError(String tool, String arguments) throws IOException {
        JsonObject result = callResult(tool, arguments);
        if (!result.get("isError").getAsBoolean()) throw new AssertionError(tool + " did not fail: " + result.get("structuredContent"));
        return result.getAsJsonObject("structuredContent").get("error").getAsString();
    }

    /** The contextUpdate block appended to a tool result's content. */
    static JsonObject contextUpdate(JsonObject result) {
        var content = result.getAsJsonArray("content");
        // The contextUpdate block is the last content entry, and its text must parse as a JSON
        // object.
        return JsonParser.parseString(content.get(content.size() - 1).getAsJsonObject().get("text").getAsString()).getAsJsonObject();
    }

    /** A line typed into the chat box. */
    static void type(String line) {
        // Queued on the client thread without waiting; use await to see its effect.
        MINECRAFT.execute(() -> Main.chat(MINECRAFT, line));
    }

    static <T> T onClient(Supplier<T> task) {
        // Blocks the test thread until the task has run on the client thread.
        return MINECRAFT.submit(task).join();
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 25 ms and gives up with an AssertionError after about 10 s.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(25);
        }
    }

    /** Waits for the given number of client ticks to pass. */
    static void ticks(int count) throws InterruptedException {
        // The count is relative to the tick read now: at tick 100, a count of 5 waits for tick
        // 105, within await's 10 s limit.
        long target = ActionRuntime.currentTick() + count;
        await(count + " ticks", () -> ActionRuntime.currentTick() >= target);
    }
}
