/*
 * Checks both evaluation tools against the running client: the safe evaluator walks member chains
 * from fixed roots and refuses names and segments outside its rules, while the full evaluator
 * compiles and runs Java expressions or statements that may change the game. Tool arguments are
 * built by string concatenation, so code passed in must already be JSON-escaped, as the \\n and
 * \\\" sequences are.
 */
package dev.belmera.minecraftmcp;

import static dev.belmera.minecraftmcp.TestClient.call;
import static dev.belmera.minecraftmcp.TestClient.callError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** minecraft_java_eval_safe and minecraft_java_eval. */
class EvalTest {
    private static JsonObject safe(String expression) throws Exception {
        return call("minecraft_java_eval_safe", "{\"expression\":\"" + expression + "\"}");
    }

    private static JsonObject eval(String mode, String code) throws Exception {
        return call("minecraft_java_eval", "{\"mode\":\"" + mode + "\",\"code\":\"" + code + "\"}");
    }

    @Test
    void safeEvalReadsLiveMemberChains() throws Exception {
        TestClient.type("/tp @s -66.5 -60 66.5");
        TestClient.await("tp", () -> TestClient.MINECRAFT.player.getX() == -66.5);
        // The chain has three segments, and the trace is expected to hold three entries.
        var x = safe("player.getEyePosition().x");
        assertEquals(-66.5, x.get("result").getAsDouble());
        assertEquals(3, x.getAsJsonArray("trace").size());
        // client.player reaches the same player as the player root, so it reports the teleported
        // z.
        assertEquals(66.5, safe("client.player.getZ()").get("result").getAsDouble());
        // The recipes come back as an unmodifiable collection, a class that is not public.
        assertEquals(TestClient.MINECRAFT.level.getRecipeManager().getRecipes().size(),
                safe("level.getRecipeManager().getRecipes().size()").get("result").getAsInt());
        // A setter name is refused with a not-allowed error.
        assertTrue(callError("minecraft_java_eval_safe", "{\"expression\":\"player.setHealth()\"}").contains("not allowed"));
    }

    /** An object reached twice without containing itself is rendered both times, not as a cycle. */
    @Test
    void safeEvalRendersSharedObjectsTwice() throws Exception {
        var sent = "java.util.List<Object> sent = (java.util.List) player.connection.sentPackets; sent.clear();";
        // The full evaluator clears the client's sent-packet list and adds one list to it twice;
        // the raw cast is what allows a non-packet to be added.
        eval("statements", sent + " var shared = java.util.List.of(\\\"x\\\"); sent.add(shared); sent.add(shared); return 2;");
        try {
            var values = safe("player.connection.sentPackets").getAsJsonObject("result").getAsJsonArray("values");
            assertEquals(values.get(0), values.get(1));
            assertEquals("[\"x\"]", values.get(1).getAsJsonObject().get("values").toString());
        } finally {
            // Clearing again afterwards keeps the fake entries away from later readers of
            // sentPackets, such as the hotbar test.
            eval("statements", sent + " return 0;");
        }
    }

    /** SafeJavaEval's name and segment rules. */
    @Test
    void safeEvalRefusals() throws Exception {
        // Each pair is an expression and a fragment that its error message must contain.
        String[][] cases = {
                {"player.getOrCreateTag()", "not allowed in safe eval: getOrCreateTag"},
                {"player.getter()", "not allowed in safe eval: getter"},
                {"player.setPos(1)", "Unsupported expression segment: setPos(1)"},
                {"server.getPlayers()", "Unknown eval root: server"},
                {"player.getEyePosition().ZERO", "Static fields are not supported"},
                {"player.getInventory().items", "No public field"},
        };
        for (String[] c : cases) {
            var error = callError("minecraft_java_eval_safe", "{\"expression\":\"" + c[0] + "\"}");
            assertTrue(error.contains(c[1]), c[0] + " -> " + error);
        }
        // With no screen open the screen root is null, so calling a method on it fails.
        call("minecraft_close_menu", "{}");
        assertTrue(callError("minecraft_java_eval_safe", "{\"expression\":\"screen.getTitle()\"}").contains("Null before segment: getTitle()"));
    }

    @Test
    void evalReadsAndChangesTheGame() throws Exception {
        // After JSON decoding the \\n is a newline, so the statements span two lines.
        var moved = eval("statements", "player.setPos(-70.5, -60, 70.5);\\nreturn player.getX();");
        assertTrue(moved.get("ok").getAsBoolean(), moved.toString());
        assertEquals(-70.5, moved.get("result").getAsDouble());
        assertEquals(-70.5, call("minecraft_player_state", "{}").getAsJsonObject("position").get("x").getAsDouble());
        // Expression mode accepts a trailing line comment; the block read is the one just below
        // the new position.
        var read = eval("expression", "net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(level.getBlockState(new net.minecraft.core.BlockPos(-71, -61, 70)).getBlock()) // below");
        assertEquals("minecraft:grass_block", read.get("result").getAsString(), read.toString());
    }

    /** Diagnostics keep the user's line and column; exceptions and a wrong mode come back as errors. */
    @Test
    void evalReportsDiagnosticsExceptionsAndModes() throws Exception {
        var compile = eval("statements", "int a = 1;\\nreturn nope + a;");
        assertFalse(compile.get("ok").getAsBoolean());
        assertEquals("compile", compile.get("phase").getAsString());
        var diagnostic = compile.getAsJsonArray("diagnostics").get(0).getAsJsonObject();
        assertEquals(2, diagnostic.get("line").getAsInt());
        // Column 8 is where nope starts on the user's second line, "return nope + a;", counting
        // from 1.
        assertEquals(8, diagnostic.get("column").getAsInt());
        assertTrue(diagnostic.get("message").getAsString().contains("nope"));
        var first = eval("expression", "missing").getAsJsonArray("diagnostics").get(0).getAsJsonObject();
        assertEquals(1, first.get("line").getAsInt());
        assertEquals(1, first.get("column").getAsInt());
        var thrown = eval("statements", "throw new IllegalStateException(\\\"boom\\\");");
        assertEquals("runtime", thrown.get("phase").getAsString());
        var exception = thrown.getAsJsonObject("exception");
        assertEquals("java.lang.IllegalStateException", exception.get("class").getAsString());
        assertEquals("boom", exception.get("message").getAsString());
        assertTrue(exception.getAsJsonArray("stack").get(0).getAsString().contains("McpEval.run"));
        assertTrue(callError("minecraft_java_eval", "{\"mode\":\"script\",\"code\":\"1\"}").contains("mode must be expression or statements"));
    }
}
