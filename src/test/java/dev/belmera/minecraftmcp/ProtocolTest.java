/*
 * Exercises the MCP HTTP endpoint end to end through TestClient, which starts the client once per
 * JVM and sends raw HTTP over a loopback socket. Each test covers one area: the health route, the
 * initialize, ping and list handshake, JSON-RPC error codes, HTTP rules, and resource reads. HTTP
 * rules include auth, origin, methods, content type, protocol version, size limit and chunked
 * bodies. All tests share one running server and its McpConfig object, so httpRules resets the
 * bearer token in a finally block before any later request runs.
 */
package dev.belmera.minecraftmcp;

import static dev.belmera.minecraftmcp.TestClient.post;
import static dev.belmera.minecraftmcp.TestClient.request;
import static dev.belmera.minecraftmcp.TestClient.rpc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Health, MCP basics and HTTP rules, resources. */
class ProtocolTest {
    @Test
    void healthAnswersWithVersionAndEndpoint() throws Exception {
        // Empty extra headers and body mean only Host and Content-Length: 0 are sent, so a GET
        // needs no content type.
        JsonObject health = request("GET", "/health", "", "").json();
        assertTrue(health.get("ok").getAsBoolean());
        assertEquals("0.1.0", health.get("version").getAsString());
        // The endpoint carries the free port TestClient picked and wrote into the config, not the
        // default port.
        assertEquals("http://127.0.0.1:" + TestClient.PORT + "/mcp", health.get("endpoint").getAsString());
    }

    @Test
    void initializeListsAndPing() throws Exception {
        // A supported client protocol version is echoed back unchanged.
        JsonObject init = rpc("initialize", "{\"protocolVersion\":\"2025-06-18\"}").getAsJsonObject("result");
        assertEquals("2025-06-18", init.get("protocolVersion").getAsString());
        assertEquals("minecraft-mcp-neoforge", init.getAsJsonObject("serverInfo").get("name").getAsString());
        assertTrue(init.get("instructions").getAsString().contains("contextUpdate.userMessages"));
        // An unknown version such as 1999-01-01 is answered with McpProtocol.LATEST_PROTOCOL
        // rather than an error.
        assertEquals(McpProtocol.LATEST_PROTOCOL,
                rpc("initialize", "{\"protocolVersion\":\"1999-01-01\"}").getAsJsonObject("result").get("protocolVersion").getAsString());
        // The ping result must hold exactly one key, contextUpdate, so any extra field added to
        // the ping reply fails here.
        assertEquals(Set.of("contextUpdate"), rpc("ping", "{}").getAsJsonObject("result").keySet());

        var tools = rpc("tools/list", "{}").getAsJsonObject("result").getAsJsonArray("tools");
        // The count is exact, so adding or removing a tool means changing 41 here.
        assertEquals(41, tools.size());
        for (JsonElement tool : tools) {
            // Every listed tool must declare an object input schema and carry a readOnlyHint
            // annotation.
            assertEquals("object", tool.getAsJsonObject().getAsJsonObject("inputSchema").get("type").getAsString());
            assertTrue(tool.getAsJsonObject().getAsJsonObject("annotations").has("readOnlyHint"));
        }
        assertEquals(5, rpc("resources/list", "{}").getAsJsonObject("result").getAsJsonArray("resources").size());

        // A message without an id is a notification: it gets 202 and an empty body instead of a
        // JSON-RPC response.
        var notification = post("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
        assertEquals(202, notification.status());
        assertEquals("", notification.body());
    }

    @Test
    void jsonRpcErrorsCarryCodeAndId() throws Exception {
        // Unparseable JSON gets HTTP 400 with error -32700 and a null id, since no id could be
        // read.
        var parse = post("{not json");
        assertEquals(400, parse.status());
        assertEquals(-32700, parse.json().getAsJsonObject("error").get("code").getAsInt());
        assertTrue(parse.json().get("id").isJsonNull(), parse.body());
        // jsonrpc 1.0 with no id is an invalid request, -32600, and the id in the reply stays
        // null.
        JsonObject noId = post("{\"jsonrpc\":\"1.0\",\"method\":\"ping\"}").json();
        assertEquals(-32600, noId.getAsJsonObject("error").get("code").getAsInt());
        assertTrue(noId.get("id").isJsonNull(), noId.toString());
        // An unknown method gives -32601.
        assertEquals(-32601, rpc("no/such", "{}").getAsJsonObject("error").get("code").getAsInt());
        // tools/call without a tool name is invalid params, -32602.
        assertEquals(-32602, rpc("tools/call", "{}").getAsJsonObject("error").get("code").getAsInt());
        // The error still carries the id 7 that rpc puts on every request.
        assertEquals(7, rpc("tools/call", "{}").get("id").getAsInt());
    }

    @Test
    void httpRules() throws Exception {
        // The config object is fetched on the client thread and changed in place; the very next
        // request is refused, so the server reads it per request, and the finally block must reset
        // it.
        McpConfig config = TestClient.onClient(McpRuntime::config);
        config.bearerToken = "s3cret";
        try {
            // post sends no credentials, so with a token set the request gets 401 and a Bearer
            // challenge.
            var refused = post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}");
            assertEquals(401, refused.status());
            assertEquals("Bearer", refused.headers().get("www-authenticate"));
            String ping = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}";
            // The token is accepted either as an Authorization bearer value or in the
            // X-Minecraft-MCP-Token header.
            assertEquals(200, request("POST", "/mcp", "\r\nContent-Type: application/json\r\nAuthorization: Bearer s3cret", ping).status());
            assertEquals(200, request("POST", "/mcp", "\r\nContent-Type: application/json\r\nX-Minecraft-MCP-Token: s3cret", ping).status());
            // Other routes such as /notes also need the token, while /health stays open without
            // it.
            assertEquals(401, request("GET", "/notes", "", "").status());
            assertEquals(200, request("GET", "/health", "", "").status());
        } finally {
            // An empty token turns auth off again for the remaining checks and for the other
            // tests.
            config.bearerToken = "";
        }
        String ping = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}";
        // A non-local Origin is rejected with 403, while a localhost origin passes and is echoed
        // in access-control-allow-origin.
        assertEquals(403, request("POST", "/mcp", "\r\nContent-Type: application/json\r\nOrigin: https://evil.example", ping).status());
        var local = request("POST", "/mcp", "\r\nContent-Type: application/json\r\nOrigin: http://localhost:3000", ping);
        assertEquals(200, local.status());
        assertEquals("http://localhost:3000", local.headers().get("access-control-allow-origin"));
        // A CORS preflight from a loopback origin gets 204 and lists POST among the allowed
        // methods.
        var preflight = request("OPTIONS", "/mcp", "\r\nOrigin: http://127.0.0.1", "");
        assertEquals(204, preflight.status());
        assertTrue(preflight.headers().get("access-control-allow-methods").contains("POST"));
        // GET and DELETE on /mcp get 405.
        assertEquals(405, request("GET", "/mcp", "", "").status());
        assertEquals(405, request("DELETE", "/mcp", "", "").status());
        // A body not declared as application/json gets 415.
        assertEquals(415, request("POST", "/mcp", "\r\nContent-Type: text/plain", ping).status());
        // An unknown MCP-Protocol-Version header gets 400, while the older known 2025-03-26 is
        // accepted.
        assertEquals(400, request("POST", "/mcp", "\r\nContent-Type: application/json\r\nMCP-Protocol-Version: 1999-01-01", ping).status());
        assertEquals(200, request("POST", "/mcp", "\r\nContent-Type: application/json\r\nMCP-Protocol-Version: 2025-03-26", ping).status());
        // Only the headers are sent, with a Content-Length one byte over maxRequestBytes and no
        // body, so the 413 must come from the header alone.
        assertEquals(413, TestClient.raw("POST /mcp HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: "
                + (config.maxRequestBytes + 1), new byte[0]).status());
        // The 40-character ping is split into a 5-byte chunk and a chunk of the remaining 35
        // bytes, whose size is written in hex as 23, followed by the zero-length terminating
        // chunk.
        byte[] chunked = ("5\r\n{\"jso\r\n" + Integer.toHexString(ping.length() - 5) + "\r\n" + ping.substring(5) + "\r\n0\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        // The head has no Content-Length, so the server can only find the body by decoding the
        // chunks.
        var chunkedPing = TestClient.raw("POST /mcp HTTP/1.1\r\nContent-Type: application/json\r\nTransfer-Encoding: chunked", chunked);
        assertEquals(200, chunkedPing.status());
        assertTrue(chunkedPing.json().has("result"));
        // An unknown path gets 404.
        assertEquals(404, request("GET", "/nowhere", "", "").status());
    }

    @Test
    void resourcesReadAsOneJsonTextEntry() throws Exception {
        // Each of the five resources counted by resources/list must read as exactly one entry.
        // That entry must echo the requested uri, be typed application/json, and hold text that
        // parses as a JSON object.
        for (String uri : new String[]{"minecraft://status", "minecraft://snapshot", "minecraft://guide", "minecraft://context", "minecraft://notes"}) {
            var contents = rpc("resources/read", "{\"uri\":\"" + uri + "\"}").getAsJsonObject("result").getAsJsonArray("contents");
            assertEquals(1, contents.size());
            JsonObject entry = contents.get(0).getAsJsonObject();
            assertEquals(uri, entry.get("uri").getAsString());
            assertEquals("application/json", entry.get("mimeType").getAsString());
            assertTrue(JsonParser.parseString(entry.get("text").getAsString()).isJsonObject(), uri);
        }
        var status = rpc("resources/read", "{\"uri\":\"minecraft://status\"}").getAsJsonObject("result").getAsJsonArray("contents");
        // The status text must report in_world as true for the client TestClient starts.
        assertTrue(JsonParser.parseString(status.get(0).getAsJsonObject().get("text").getAsString()).getAsJsonObject().get("in_world").getAsBoolean());
        // An unknown resource URI is an invalid-params error, -32602, not method-not-found.
        assertEquals(-32602, rpc("resources/read", "{\"uri\":\"minecraft://nothing\"}").getAsJsonObject("error").get("code").getAsInt());
    }
}
