/*
 * Checks how McpRuntime.start treats config/minecraft_mcp.json: it writes defaults when the file
 * is absent, applies the values it reads, stays off when disabled, and refuses a non-loopback host
 * unless remote binding is allowed. restart stops the runtime, rewrites or deletes the file, and
 * starts again while capturing System.err, where the refusal messages appear. The original file is
 * put back in a finally block so the shared server used by the other tests listens on its test
 * port again.
 */
package dev.belmera.minecraftmcp;

import static dev.belmera.minecraftmcp.TestClient.GAME_DIR;
import static dev.belmera.minecraftmcp.TestClient.PORT;
import static dev.belmera.minecraftmcp.TestClient.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Start: config written or read, memory dir, loopback listening, enabled=false, remote bind refused. */
class StartTest {
    /**
     * The same file TestClient writes with the free test port before starting the client.
     */
    private static final Path CONFIG = GAME_DIR.resolve("config/minecraft_mcp.json");

    /** Writes the config, restarts the runtime and returns what was logged meanwhile. */
    private static String restart(String json) throws Exception {
        McpRuntime.stop();
        Thread.sleep(200);
        // A null json deletes the file, so start has to write its defaults.
        if (json == null) Files.delete(CONFIG);
        else Files.writeString(CONFIG, json);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped only around start and always restored, so the returned text holds
        // just what start logged there.
        System.setErr(new PrintStream(log, true));
        try {
            McpRuntime.start();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void startWritesOrReadsConfigAndBindsOnlyLoopback() throws Exception {
        // Kept so the finally block can restore the test-port config.
        String original = Files.readString(CONFIG);
        try {
            assertTrue(request("GET", "/health", "", "").json().get("ok").getAsBoolean());
            assertTrue(Files.isDirectory(GAME_DIR.resolve("config/minecraft_mcp_memory")));
            assertTrue(Files.exists(GAME_DIR.resolve("config/minecraft_mcp_memory/context.json")));

            // With no file, start writes defaults that name port 8765, so the runtime is stopped
            // at once and the written file is inspected.
            restart(null);
            McpRuntime.stop();
            JsonObject defaults = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
            assertTrue(defaults.get("enabled").getAsBoolean());
            assertEquals("127.0.0.1", defaults.get("host").getAsString());
            assertEquals(8765, defaults.get("port").getAsInt());
            assertFalse(defaults.get("allowRemoteBind").getAsBoolean());
            assertFalse(defaults.get("allowSlashCommands").getAsBoolean());

            // Missing keys keep their defaults; maxScanRadius 3 caps the requested radius of 10 at
            // 3 in the scan result.
            restart("{\"port\": " + PORT + ", \"maxScanRadius\": 3}");
            assertEquals("http://127.0.0.1:" + PORT + "/mcp", request("GET", "/health", "", "").json().get("endpoint").getAsString());
            assertEquals(3, TestClient.call("minecraft_scan_blocks", "{\"radius\":10,\"block_id\":\"minecraft:bedrock\"}").get("radius").getAsInt());

            // With enabled false, start logs the reason and opens no socket, so the health
            // request's connection is refused.
            assertTrue(restart("{\"enabled\": false, \"port\": " + PORT + "}").contains("disabled in config"));
            assertThrows(ConnectException.class, () -> request("GET", "/health", "", ""));

            assertTrue(restart("{\"host\": \"0.0.0.0\", \"port\": " + PORT + "}").contains("Remote MCP bind requires allowRemoteBind=true"));
            assertThrows(ConnectException.class, () -> request("GET", "/health", "", ""));
        } finally {
            restart(original);
        }
        // Checked after the restore to show the server is reachable again on the test port.
        assertEquals(200, request("GET", "/health", "", "").status());
    }
}
