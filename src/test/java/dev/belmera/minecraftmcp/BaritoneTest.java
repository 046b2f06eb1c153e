/*
 * Drives the minecraft_baritone tool through TestClient and checks both its reply text and the
 * player position from minecraft_player_state. It then switches allowBaritoneCommands off on the
 * shared config and restores it in a finally block so later tests see the default.
 */
package dev.belmera.minecraftmcp;

import static dev.belmera.minecraftmcp.TestClient.call;
import static dev.belmera.minecraftmcp.TestClient.callError;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** Baritone: commands handed to the Baritone stand-in, accepted or not, refused when disabled. */
class BaritoneTest {
    @Test
    void commandsReachBaritoneUnlessDisabled() throws Exception {
        // A goto is reported as accepted, and the next assertion expects the player already at its
        // target.
        assertEquals("Baritone command submitted: goto 117 -60 -117; accepted=true",
                call("minecraft_baritone", "{\"command\":\"goto 117 -60 -117\"}").get("message").getAsString());
        assertEquals("{\"x\":117.0,\"y\":-60.0,\"z\":-117.0}", position());
        // A leading # is stripped, so the reply echoes the command without it; a lone # is then
        // blank and is refused.
        assertEquals("Baritone command submitted: goto 118 -60 -116; accepted=true",
                call("minecraft_baritone", "{\"command\":\"#goto 118 -60 -116\"}").get("message").getAsString());
        assertEquals("{\"x\":118.0,\"y\":-60.0,\"z\":-116.0}", position());
        // An unknown command is still submitted but reported as not accepted.
        assertEquals("Baritone command submitted: dance; accepted=false",
                call("minecraft_baritone", "{\"command\":\"dance\"}").get("message").getAsString());
        assertEquals("Baritone command cannot be blank", callError("minecraft_baritone", "{\"command\":\"#\"}"));

        McpConfig config = McpRuntime.config();
        config.allowBaritoneCommands = false;
        try {
            assertEquals("Baritone commands are disabled in config/minecraft_mcp.json",
                    callError("minecraft_baritone", "{\"command\":\"goto 0 -60 0\"}"));
            // The position from the last goto is unchanged, showing the refused command moved
            // nothing.
            assertEquals("{\"x\":118.0,\"y\":-60.0,\"z\":-116.0}", position());
        } finally {
            config.allowBaritoneCommands = true;
        }
    }

    private static String position() throws Exception {
        JsonObject state = call("minecraft_player_state", "{}");
        // Coordinates serialize as doubles, so 117 appears as 117.0.
        return state.get("position").toString();
    }
}
