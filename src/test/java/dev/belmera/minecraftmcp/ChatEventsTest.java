/*
 * Tests chat, user messages and the event journal by reading the contextUpdate attached to each
 * tool result. drain makes a harmless call to read and clear what is pending, so each test drains
 * before acting and only new events are seen. pending and messages filter those updates. ticks
 * gives the client time to process actions before the next drain. Shared config flags, the
 * player's screen and their health are restored in finally blocks.
 */
package dev.belmera.minecraftmcp;

import static dev.belmera.minecraftmcp.TestClient.MINECRAFT;
import static dev.belmera.minecraftmcp.TestClient.call;
import static dev.belmera.minecraftmcp.TestClient.callError;
import static dev.belmera.minecraftmcp.TestClient.callResult;
import static dev.belmera.minecraftmcp.TestClient.contextUpdate;
import static dev.belmera.minecraftmcp.TestClient.onClient;
import static dev.belmera.minecraftmcp.TestClient.ticks;
import static dev.belmera.minecraftmcp.TestClient.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** Chat and events, with the echo drop, block-event dedupe and folding rules they rest on. */
class ChatEventsTest {
    /** The contextUpdate of a harmless call; consumes what is pending. */
    private static JsonObject drain() throws IOException {
        // Every tool result carries the pending updates and consumes them, so one status call both
        // reads and clears them.
        return update("minecraft_status", "{}");
    }

    /** The contextUpdate of a tool call. */
    private static JsonObject update(String tool, String arguments) throws IOException {
        return contextUpdate(callResult(tool, arguments));
    }

    /** Pending events of the type whose data contains the fragment, over the given updates. */
    private static List<JsonObject> pending(String type, String fragment, JsonObject... updates) {
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject update : updates) {
            for (JsonElement element : update.getAsJsonObject("pendingUpdates").getAsJsonArray("events")) {
                JsonObject event = element.getAsJsonObject();
                // Matching is on the serialized data, so a fragment such as
                // {"x":-120,"y":-61,"z":83} finds a nested position, and an empty fragment matches
                // every event of the type.
                if (event.get("type").getAsString().equals(type) && event.get("data").toString().contains(fragment)) events.add(event);
            }
        }
        return events;
    }

    private static List<String> messages(JsonObject update, boolean command) {
        List<String> texts = new ArrayList<>();
        for (JsonElement element : update.getAsJsonObject("userMessages").getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            // Every user message must come from the local user, whatever the filter below.
            assertEquals("local_user", message.get("source").getAsString());
            if (message.get("command").getAsBoolean() == command) texts.add(message.get("message").getAsString());
        }
        return texts;
    }

    private static String message(String text) {
        // The text is inserted unescaped, so it must not contain quotes or backslashes.
        return "{\"message\":\"" + text + "\"}";
    }

    @Test
    void sendChatReachesServerAndSlashCommandsNeedPermission() throws Exception {
        // The listener runs on the client thread while the test thread polls the list, so a
        // concurrent list is used.
        List<String> heard = new CopyOnWriteArrayList<>();
        Consumer<ClientChatReceivedEvent.Player> listener = event -> heard.add(event.getPlayerChatMessage().signedContent());
        McpConfig config = onClient(McpRuntime::config);
        boolean allowed = config.allowSlashCommands;
        NeoForge.EVENT_BUS.addListener(ClientChatReceivedEvent.Player.class, listener);
        try {
            // nanoTime makes the text unique, so leftovers from earlier runs cannot match.
            String text = "agent says " + System.nanoTime();
            JsonObject sent = update("minecraft_send_chat", message(text));
            TestClient.await("the stand-in server's echo", () -> heard.contains(text));
            ticks(1);
            JsonObject after = drain();
            // After the echo arrived and a tick passed, the agent's own message shows up neither
            // as a chat event nor as a user message.
            assertEquals(List.of(), pending("chat", text, sent, after));
            assertEquals(List.of(), messages(sent, false));
            assertEquals(List.of(), messages(after, false));

            String setblock = "/setblock -125 -50 50 minecraft:diamond_ore";
            String block = "{\"x\":-125,\"y\":-50,\"z\":50}";
            assertTrue(callError("minecraft_send_chat", message(setblock)).contains("Slash commands are disabled"));
            ticks(3);
            // The refused command had no effect: the block is still air three ticks later.
            assertEquals("minecraft:air", call("minecraft_inspect_block", block).get("id").getAsString());
            config.allowSlashCommands = true;
            sent = update("minecraft_send_chat", message(setblock));
            ticks(3);
            JsonObject result = callResult("minecraft_inspect_block", block);
            assertEquals("minecraft:diamond_ore", result.getAsJsonObject("structuredContent").get("id").getAsString());
            // The server's feedback to the allowed command appears exactly once, across both
            // updates, as a system chat event.
            List<JsonObject> answers = pending("chat", "Changed the block at -125, -50, 50", sent, contextUpdate(result));
            assertEquals(1, answers.size());
            assertEquals("system", answers.get(0).getAsJsonObject("data").get("source").getAsString());
            assertEquals("message cannot be blank", callError("minecraft_send_chat", message("  ")));
        } finally {
            config.allowSlashCommands = allowed;
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    @Test
    void userChatReachesTheAgentOnce() throws Exception {
        String text = "user says " + System.nanoTime();
        drain();
        // Typed as the user would: a plain chat line and a /say command with the same text.
        type(text);
        type("/say " + text);
        ticks(4);
        JsonObject update = drain();
        assertEquals(List.of(text), messages(update, false));
        assertEquals(List.of("/say " + text), messages(update, true));
        List<JsonObject> chat = pending("chat", text, update);
        // Only one chat event matches, and its text carries the sender prefix of /say output, so
        // the plain chat line reaches the agent only as a user message.
        assertEquals(1, chat.size());
        assertEquals("[Dev] " + text, chat.get(0).getAsJsonObject("data").get("message").getAsString());
        // A second drain has no user messages, so each is delivered once.
        assertEquals(List.of(), messages(drain(), false));
    }

    @Test
    void blockEventsOnceAndNotAgainAsObservedChanges() throws Exception {
        type("/tp @s -119.5 -60 80.5");
        ticks(12);
        // The point -119.5, -60.1, 83.5 lies in block -120, -61, 83, the one the attack below is
        // expected to break.
        call("minecraft_look_at", "{\"x\":-119.5,\"y\":-60.1,\"z\":83.5}");
        drain();
        type("/setblock -118 -60 78 minecraft:stone");
        JsonObject control = update("minecraft_control", "{\"keys\":[\"attack\"],\"duration_ticks\":2}");
        ticks(15);
        JsonObject update = drain();
        String broken = "{\"x\":-120,\"y\":-61,\"z\":83}";
        assertEquals(1, pending("block_broken", broken, control, update).size());
        assertEquals(1, pending("blocks_changed", "{\"x\":-118,\"y\":-60,\"z\":78}", control, update).size());
        // The broken block is reported as block_broken and not again as an observed change, while
        // the /setblock nearby is observed.
        assertEquals(List.of(), pending("blocks_changed", broken, control, update));

        onClient(() -> {
            Inventory inventory = MINECRAFT.player.getInventory();
            // Puts two oak planks in the selected slot on the client thread.
            inventory.setItem(inventory.selected, new ItemStack(Items.OAK_PLANKS, 2));
            return null;
        });
        // The assertions expect the planks to land at -121, -60, 83, one above the targeted block
        // -121, -61, 83.
        call("minecraft_look_at", "{\"x\":-120.5,\"y\":-60.1,\"z\":83.5}");
        drain();
        control = update("minecraft_control", "{\"keys\":[\"use\"],\"duration_ticks\":2}");
        ticks(15);
        update = drain();
        String placed = "{\"x\":-121,\"y\":-60,\"z\":83}";
        List<JsonObject> placements = pending("block_placed", placed, control, update);
        assertEquals(1, placements.size());
        assertTrue(placements.get(0).toString().contains("minecraft:oak_planks"));
        assertEquals(List.of(), pending("blocks_changed", placed, control, update));

        call("minecraft_look_at", "{\"yaw\":0,\"pitch\":0}");
        control = update("minecraft_control", "{\"keys\":[\"forward\"],\"duration_ticks\":10}");
        ticks(15);
        // Walking alone must produce no observed block change at all; the empty fragment matches
        // any.
        assertEquals(List.of(), pending("blocks_changed", "", control, drain()));
    }

    @Test
    void playerChangesReachTheAgentOnceAndFold() throws Exception {
        // Closes any open menu so the screen events start from a known state.
        call("minecraft_close_menu", "{}");
        String title = "fold " + System.nanoTime();
        try {
            drain();
            type("/give @s minecraft:stick 7");
            type("/damage @s 1.5");
            ticks(8);
            JsonObject update = drain();
            assertEquals(1, pending("inventory_changed", "minecraft:stick", update).size());
            List<JsonObject> vitals = pending("player_vitals_changed", "", update);
            assertEquals(1, vitals.size());
            JsonObject data = vitals.get(0).getAsJsonObject("data");
            // Health before and after differ by the damage dealt, e.g. 20.0 before gives 18.5.
            assertEquals(data.get("health_before").getAsFloat() - 1.5F, data.get("health").getAsFloat());

            onClient(() -> {
                // Opens the titled screen, clears the screen with null, then opens the titled
                // screen again.
                for (int i = 0; i < 3; i++) MINECRAFT.setScreen(i == 1 ? null : new Screen(Component.literal(title)) {
                });
                return null;
            });
            update = update("minecraft_open_inventory", "{}");
            List<JsonObject> screens = pending("screen_changed", "", update);
            // Three entries: the two titled opens folded into one with occurrences 2, a single
            // entry after it, and the inventory screen opened by the tool.
            assertEquals(3, screens.size());
            assertEquals(2, screens.get(0).get("occurrences").getAsInt());
            assertEquals(title, screens.get(0).getAsJsonObject("data").get("title").getAsString());
            assertEquals(1, screens.get(1).get("occurrences").getAsInt());
            assertEquals(1, pending("screen_changed", "InventoryScreen", update).size());
            // The tool call itself is journaled as an agent_action.
            assertEquals(1, pending("agent_action", "minecraft_open_inventory", update).size());
        } finally {
            call("minecraft_close_menu", "{}");
            onClient(() -> {
                // Health set back to full for the tests that follow.
                MINECRAFT.player.setHealth(20.0F);
                return null;
            });
        }
    }
}
