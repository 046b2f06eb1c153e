/*
 * Integration tests that drive the running client through the TestClient helpers (typed chat and
 * commands, tool calls, HTTP routes) and check what lands in EventJournal, PersistentMemory and
 * McpConfig. Most tests take latest() before acting and count matching events from that sequence
 * number on. Texts are made unique with System.nanoTime(), so events from other tests or earlier
 * runs are not counted. Tests that change shared config fields, the config file or context.json
 * put them back in finally blocks. restart() and reloadMemory() make the runtime or the memory
 * start again after the files have been changed.
 */
package dev.belmera.minecraftmcp;

import static dev.belmera.minecraftmcp.TestClient.await;
import static dev.belmera.minecraftmcp.TestClient.call;
import static dev.belmera.minecraftmcp.TestClient.callError;
import static dev.belmera.minecraftmcp.TestClient.callResult;
import static dev.belmera.minecraftmcp.TestClient.contextUpdate;
import static dev.belmera.minecraftmcp.TestClient.request;
import static dev.belmera.minecraftmcp.TestClient.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Journal, event settings, memory, notes, and the journal/memory/config rules under them. */
class MemoryJournalTest {
    /**
     * Config file read by McpConfig.load and rewritten when event settings change; tests check its
     * raw text.
     */
    private static final Path CONFIG = TestClient.GAME_DIR.resolve("config/minecraft_mcp.json");
    /**
     * Directory holding context.json and events.jsonl, which the memory tests read and rewrite
     * directly.
     */
    private static final Path MEMORY = TestClient.GAME_DIR.resolve("config/minecraft_mcp_memory");

    /**
     * Reads with a limit of 1 from sequence 0 only to get latest_seq, which then serves as the
     * cursor for "events after this point".
     */
    private static long latest() {
        return EventJournal.readSince(0, 1).get("latest_seq").getAsLong();
    }

    private static JsonArray journal(long since) {
        // A limit of 4096 matches the eventJournalCapacity default that the config test expects,
        // so one read covers everything since the cursor.
        return EventJournal.readSince(since, 4096).getAsJsonArray("events");
    }

    /**
     * Matches the type exactly but the text anywhere in the serialized data object, so a unique
     * marker counts no matter which data field holds it.
     */
    private static int count(JsonArray events, String type, String text) {
        int count = 0;
        for (JsonElement event : events) {
            var value = event.getAsJsonObject();
            if (value.get("type").getAsString().equals(type) && value.get("data").toString().contains(text)) count++;
        }
        return count;
    }

    private static JsonObject get(String path) throws Exception {
        return request("GET", path, "", "").json();
    }

    private static JsonObject last(JsonObject memory, String key) {
        // Assumes the array is non-empty; an empty array would make the index -1 and the get would
        // throw.
        var values = memory.getAsJsonArray(key);
        return values.get(values.size() - 1).getAsJsonObject();
    }

    /** The closed listener lingers until its accept thread wakes, so start waits a moment. */
    private static void restart() throws Exception {
        McpRuntime.stop();
        Thread.sleep(200);
        McpRuntime.start();
    }

    @Test
    void journalAndEventsRouteReadWithoutConsuming() throws Exception {
        // Taken before typing, so only the line typed below can be counted.
        long since = latest();
        var text = "journal hello " + System.nanoTime();
        // Plain text rather than a slash command, which the journal records as a chat_instruction.
        type(text);
        await("chat in journal", () -> count(journal(since), "chat_instruction", text) == 1);
        var route = "/events?since_seq=" + since + "&limit=";
        // The route, then the tool, then the route again all see the same single event, which
        // shows that reading does not consume journal entries.
        assertEquals(1, count(get(route + "100").getAsJsonArray("events"), "chat_instruction", text));
        var result = callResult("minecraft_event_journal", "{\"since_seq\":" + since + "}");
        assertEquals(1, count(result.getAsJsonObject("structuredContent").getAsJsonArray("events"), "chat_instruction", text));
        // The tool result also carries the typed line in its userMessages context block.
        assertTrue(contextUpdate(result).getAsJsonObject("userMessages").toString().contains(text));
        assertEquals(1, count(get(route + "100").getAsJsonArray("events"), "chat_instruction", text));
        // A limit of 0 still returns exactly one event rather than an empty batch.
        assertEquals(1, get(route + "0").getAsJsonArray("events").size());
    }

    /** pendingUpdates and userMessages are delivered once; a limited batch resumes after the last event returned. */
    @Test
    void updatesAndUserMessagesAreDeliveredOnce() throws Exception {
        // Drains whatever earlier tests left pending, so the next response holds only this test's
        // events.
        call("minecraft_status", "{}");
        long since = latest();
        var text = "once " + System.nanoTime();
        // A /say line produces two events: the typed chat_instruction and the chat echo that comes
        // back from the server.
        type("/say " + text);
        await("say answer", () -> count(journal(since), "chat", text) == 1);
        var first = contextUpdate(callResult("minecraft_status", "{}"));
        // The typed command reaches the agent through userMessages, while pendingUpdates carries
        // only the chat echo (asserted next), so the instruction is not delivered twice.
        assertTrue(first.getAsJsonObject("userMessages").toString().contains("/say " + text));
        var pending = first.getAsJsonObject("pendingUpdates").getAsJsonArray("events");
        assertEquals(1, count(pending, "chat", text));
        assertEquals(0, count(pending, "chat_instruction", text));
        // A second call repeats neither block, so each event is delivered once.
        assertFalse(contextUpdate(callResult("minecraft_status", "{}")).toString().contains(text));
        McpConfig config = McpRuntime.config();
        int limit = config.maxPendingUpdatesPerResponse;
        // With a cap of 1, the two events published below need two responses; the old value is
        // restored in finally because the config object is shared.
        config.maxPendingUpdatesPerResponse = 1;
        try {
            EventJournal.publish("test_once", JsonUtil.object("n", "1" + text));
            EventJournal.publish("test_once", JsonUtil.object("n", "2" + text));
            var batch = contextUpdate(callResult("minecraft_status", "{}")).getAsJsonObject("pendingUpdates");
            assertEquals(1, count(batch.getAsJsonArray("events"), "test_once", "1" + text));
            // At least 1 rather than exactly 1, since other events may also be waiting.
            assertTrue(batch.get("remaining").getAsInt() >= 1);
            var next = contextUpdate(callResult("minecraft_status", "{}")).toString();
            // The second response starts after event 1, the last one returned, so it holds event 2
            // and not event 1 again.
            assertTrue(next.contains("2" + text) && !next.contains("1" + text), next);
        } finally {
            config.maxPendingUpdatesPerResponse = limit;
        }
    }

    /** Folding (undelivered events only), NEVER_COLLAPSE, window 0, dedupe keys, and removePending sparing delivered events. */
    @Test
    void journalFoldsDedupesAndRemovesPending() throws Exception {
        long since = latest();
        var id = "fold " + System.nanoTime();
        // Each pass publishes the same data twice for three kinds: block_placed folds into one
        // entry, chat is never collapsed, and test_key folds on its dedupe key even though the
        // data differs (n is 0 and then 1).
        for (int i = 0; i < 2; i++) {
            EventJournal.publish("block_placed", JsonUtil.object("position", id));
            EventJournal.publish("chat", JsonUtil.object("message", id));
            EventJournal.publish("test_key", JsonUtil.object("n", i + id), id);
        }
        // Publishing with the dedupe key leaves that key marked as recently seen.
        assertTrue(EventJournal.recentlySeen(id));
        McpConfig config = McpRuntime.config();
        int window = config.duplicateEventWindowSeconds;
        // A window of 0 turns folding off, so both identical test_nofold events below are stored.
        config.duplicateEventWindowSeconds = 0;
        try {
            for (int i = 0; i < 2; i++) EventJournal.publish("test_nofold", JsonUtil.object("n", id));
        } finally {
            config.duplicateEventWindowSeconds = window;
        }
        var events = journal(since);
        assertEquals(1, count(events, "block_placed", id));
        assertEquals(2, count(events, "chat", id));
        assertEquals(1, count(events, "test_key", id));
        assertEquals(2, count(events, "test_nofold", id));
        // The folded block_placed pair shows up in memory as one world change with occurrences 2.
        assertEquals(2, last(PersistentMemory.snapshot(), "world_changes").get("occurrences").getAsInt());

        EventJournal.publish("test_rm", JsonUtil.object("n", "a" + id));
        // This status call delivers event a, so only b is still pending when removePending runs;
        // it removes 1, and a stays in the journal.
        call("minecraft_status", "{}");
        EventJournal.publish("test_rm", JsonUtil.object("n", "b" + id));
        assertEquals(1, EventJournal.removePending("test_rm"));
        assertEquals(1, count(journal(since), "test_rm", "a" + id));
        assertEquals(0, count(journal(since), "test_rm", "b" + id));

        EventJournal.publish("test_again", JsonUtil.object("n", id));
        EventJournal.publish("chat_instruction", JsonUtil.object("message", "c" + id));
        // Delivers both events; the chat_instruction is then no longer pending, so removePending
        // returns 0 and the line stays journaled.
        call("minecraft_status", "{}");
        assertEquals(0, EventJournal.removePending("chat_instruction"));
        assertEquals(1, count(journal(since), "chat_instruction", "c" + id));
        // Same data as the delivered test_again above, yet it is stored again, because folding
        // only merges into events not yet delivered.
        EventJournal.publish("test_again", JsonUtil.object("n", id));
        assertEquals(2, count(journal(since), "test_again", id));
    }

    @Test
    void eventSettingsDisablePersistAndReenable() throws Exception {
        var text = "settings " + System.nanoTime();
        try {
            // Drains pending updates first, so the chat echo of line "a" is the pending event that
            // disabling removes.
            call("minecraft_status", "{}");
            long since = latest();
            type("/say " + text + " a");
            await("say answer", () -> count(journal(since), "chat", text) == 1);
            // The mixed-case "Chat" is stored as "chat", as the config-file check below shows.
            var result = callResult("minecraft_event_settings", "{\"action\":\"disable\",\"event_type\":\"Chat\"}");
            var off = result.getAsJsonObject("structuredContent");
            assertFalse(off.get("enabled").getAsBoolean());
            assertTrue(off.get("removed_pending").getAsInt() >= 1);
            assertFalse(contextUpdate(result).getAsJsonObject("pendingUpdates").toString().contains(text));
            assertTrue(Files.readString(CONFIG).contains("\"chat\""));
            type("/say " + text + " b");
            await("typed line", () -> count(journal(since), "chat_instruction", text + " b") == 1);
            TestClient.ticks(3);
            // Zero chat events since the cursor: disabling removed the pending echo of "a" from
            // the journal, and the echo of "b" was never recorded, although the typed line still
            // was; the three ticks give that echo time to arrive.
            assertEquals(0, count(journal(since), "chat", text));
            // The disabled type is read back after a stop and start, so the setting persists
            // through the config file.
            restart();
            assertTrue(call("minecraft_event_settings", "{}").getAsJsonArray("disabled_event_types").toString().contains("chat"));
        } finally {
            // Re-enabled in finally so other tests still receive chat events; the file must no
            // longer list chat afterwards.
            McpRuntime.configureEvent("enable", "chat");
        }
        assertFalse(Files.readString(CONFIG).contains("\"chat\""));
    }

    @Test
    void memoryContextKeepsInstructionsActionsWorldAndState() throws Exception {
        type("/tp @s 90.5 -60 -90.5");
        await("tp", () -> TestClient.MINECRAFT.player.getX() == 90.5);
        TestClient.ticks(12);
        var text = "remember " + System.nanoTime();
        long since = latest();
        type(text);
        type("/setblock 91 -60 -90 minecraft:oak_planks");
        type("/give @s minecraft:stick 1");
        // A tool call, which memory records among agent_actions.
        call("minecraft_select_hotbar", "{\"slot\":4}");
        await("world and inventory", () -> count(journal(since), "blocks_changed", "oak_planks") > 0
                && count(journal(since), "inventory_changed", "stick") > 0);
        // The full memory tool returns agent_actions and the per-type latest_state, while the
        // compact /context route below uses recent_agent_actions and a latest_state with an
        // inventory key.
        var full = call("minecraft_memory_context", "{}");
        assertTrue(full.getAsJsonArray("user_instructions").toString().contains(text));
        assertTrue(full.getAsJsonArray("agent_actions").toString().contains("minecraft_select_hotbar"));
        assertTrue(full.getAsJsonArray("world_changes").toString().contains("oak_planks"));
        assertTrue(full.getAsJsonObject("latest_state").get("inventory_changed").toString().contains("stick"));
        var compact = get("/context");
        assertTrue(compact.getAsJsonArray("user_instructions").toString().contains(text));
        assertTrue(compact.getAsJsonArray("recent_agent_actions").toString().contains("minecraft_select_hotbar"));
        assertTrue(compact.getAsJsonObject("latest_state").has("inventory"));
        assertTrue(TestClient.rpc("resources/read", "{\"uri\":\"minecraft://context\"}").toString().contains(text));
        // The typed instruction and the block change are also saved to context.json, and the
        // instruction to events.jsonl.
        var saved = Files.readString(MEMORY.resolve("context.json"));
        assertTrue(saved.contains(text) && saved.contains("oak_planks"));
        assertTrue(Files.readString(MEMORY.resolve("events.jsonl")).contains(text));
    }

    /** sanitize(): depth 5, 48 elements, 512 chars; stored events: 80, 768; stored world changes sampled to 8. */
    @Test
    void memorySanitizesEventsAndValues() {
        var many = new JsonArray();
        var wide = new JsonObject();
        for (int i = 0; i < 100; i++) {
            many.add(JsonUtil.object("i", i));
            wide.addProperty("k" + i, i);
        }
        var deep = JsonUtil.object("a", JsonUtil.object("b", JsonUtil.object("c", JsonUtil.object("d", JsonUtil.object("e", 1)))));
        var safe = PersistentMemory.sanitize(JsonUtil.object("many", many, "wide", wide, "deep", deep, "long", "x".repeat(600)))
                .getAsJsonObject();
        // Of 100 elements 48 are kept, and index 48 holds a marker for the other 100 - 48 = 52.
        assertEquals("<52 more>", safe.getAsJsonArray("many").get(48).getAsString());
        assertTrue(safe.getAsJsonObject("wide").get("_truncated").getAsBoolean());
        // The nesting a→b→c→d→e is cut at d, whose value becomes the max-depth marker.
        assertEquals("{\"a\":{\"b\":{\"c\":{\"d\":\"<max-depth>\"}}}}", safe.get("deep").toString());
        // 600 characters become the first 512 plus an ellipsis.
        assertEquals("x".repeat(512) + "…", safe.get("long").getAsString());

        var tool = "sanitize " + System.nanoTime();
        EventJournal.publish("agent_action", JsonUtil.object("tool", tool, "error", "e".repeat(1000), "list", many));
        EventJournal.publish("blocks_changed", JsonUtil.object("source", tool, "placed", many));
        var memory = PersistentMemory.snapshot();
        var action = last(memory, "agent_actions").getAsJsonObject("data");
        // Stored events use tighter limits: the 1000-character error becomes 768 characters plus
        // the ellipsis, 769 in all.
        assertEquals(769, action.get("error").getAsString().length());
        // 80 of the 100 list elements plus one marker element.
        assertEquals(81, action.getAsJsonArray("list").size());
        var change = last(memory, "world_changes").getAsJsonObject("data");
        // 100 placed entries are stored as an 8-element sample, and the recorded sample size is 8.
        assertEquals(8, change.getAsJsonArray("placed_sample").size());
        assertEquals(8, change.get("placed_sample_size").getAsInt());
    }

    /** What a restarted client loads from context.json: newest entries up to each cap, sanitized. */
    @Test
    void memoryReloadNormalisesContextFile() throws Exception {
        Path file = MEMORY.resolve("context.json");
        var saved = Files.readString(file);
        var instructions = new JsonArray();
        // 12 instructions, 2 more than the 10 that are kept.
        for (int i = 0; i < 12; i++) instructions.add(JsonUtil.object("type", "chat_instruction", "data", JsonUtil.object("message", "reload " + i)));
        // Version 99, notes as a string instead of an array, and a 1000-character title all test
        // how the loader normalises the file.
        var stored = JsonUtil.object("format_version", 99, "user_instructions", instructions, "notes", "none",
                "latest_state", JsonUtil.object("screen_changed", JsonUtil.object("data", JsonUtil.object("title", "t".repeat(1000)))));
        try {
            Files.writeString(file, stored.toString());
            reloadMemory();
            var memory = PersistentMemory.snapshot();
            // The stored format_version is replaced by 1 on load.
            assertEquals(1, memory.get("format_version").getAsInt());
            var kept = memory.getAsJsonArray("user_instructions");
            assertEquals(10, kept.size());
            // The newest 10 are kept, so the first survivor is "reload 2" (12 - 10 = 2).
            assertTrue(kept.get(0).toString().contains("reload 2"));
            // A notes value that is not an array loads as an empty list.
            assertEquals(0, memory.getAsJsonArray("notes").size());
            // The title gets the 768-character stored-event limit, 769 with the ellipsis.
            assertEquals(769, memory.getAsJsonObject("latest_state").getAsJsonObject("screen_changed").getAsJsonObject("data")
                    .get("title").getAsString().length());
            // A file that cannot be parsed is left as it is, not overwritten by the next save.
            Files.writeString(file, "{\"notes\": [");
            reloadMemory();
            PersistentMemory.notes("upsert", "", "world", "after unreadable", "x", 32);
            assertEquals("{\"notes\": [", Files.readString(file));
        } finally {
            // Restores the original file and reloads it, so later tests see their earlier memory.
            Files.writeString(file, saved);
            reloadMemory();
        }
    }

    private static void reloadMemory() throws Exception {
        // Clears the private static started flag through reflection, so start runs its load of
        // context.json again instead of being skipped.
        Field started = PersistentMemory.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(null, false);
        PersistentMemory.start();
    }

    @Test
    void notesUpsertByCategoryAndTitleAndSurviveRestart() throws Exception {
        var title = "Furnace " + System.nanoTime();
        var upsert = "{\"action\":\"upsert\",\"category\":\"mechanic\",\"title\":\"";
        var created = call("minecraft_notes", upsert + title + "\",\"text\":\"burns coal\"}");
        assertTrue(created.get("created").getAsBoolean());
        var id = created.getAsJsonObject("note").get("id").getAsString();
        var text = "burns charcoal too " + "c".repeat(1000);
        // Upper-casing the title still finds the same note, so titles match case-insensitively:
        // created is false and the id is kept.
        var updated = call("minecraft_notes", upsert + title.toUpperCase() + "\",\"text\":\"" + text + "\"}");
        assertFalse(updated.get("created").getAsBoolean());
        assertEquals(id, updated.getAsJsonObject("note").get("id").getAsString());
        assertTrue(Files.readString(MEMORY.resolve("context.json")).contains("burns charcoal too"));
        restart();
        // Reloads memory after the restart, so /notes reflects what was written to context.json;
        // the old text must be gone.
        reloadMemory();
        var notes = get("/notes").toString();
        assertTrue(notes.contains(text) && !notes.contains("burns coal\""), notes);
        // Each string completes the action value and then adds one field, giving upsert with only
        // text, upsert with only title, and delete with no id; all three are refused as missing a
        // required field.
        for (String refused : new String[]{"upsert\",\"text\":\"x", "upsert\",\"title\":\"x", "delete"}) {
            assertTrue(callError("minecraft_notes", "{\"action\":\"" + refused + "\"}").contains("is required"));
        }
        assertTrue(call("minecraft_notes", "{\"action\":\"delete\",\"id\":\"" + id + "\"}").get("deleted").getAsBoolean());
        assertFalse(get("/notes").toString().contains(id));
    }

    /** With an id only the id matches, else the stored title; categories are trimmed, lower-cased, default general; list filters by category before the limit. */
    @Test
    void notesMatchByIdOrCategoryAndTitle() {
        var n = "note " + System.nanoTime();
        // The category " World " is stored as "world".
        var a = PersistentMemory.notes("upsert", "", " World ", n, "at 0 0", 32).getAsJsonObject("note");
        assertEquals("world", a.get("category").getAsString());
        // A title with padding still matches, so titles are trimmed before matching.
        assertFalse(PersistentMemory.notes("upsert", "", "world", " " + n + " ", "at 1 1", 32).get("created").getAsBoolean());
        // An id that matches no note creates a new one, even though category and title equal note
        // a, because with an id only the id is matched.
        var b = PersistentMemory.notes("upsert", "id-" + n, "world", n, "copy", 32);
        assertTrue(b.get("created").getAsBoolean());
        // Renaming by id with an empty category keeps the note but moves it to "general".
        var renamed = PersistentMemory.notes("upsert", "id-" + n, "", "renamed " + n, "moved", 32);
        assertFalse(renamed.get("created").getAsBoolean());
        assertEquals("general", renamed.getAsJsonObject("note").get("category").getAsString());
        // With limit 1 and category WORLD, the result holds note a; note b is now in general, so
        // it is filtered out before the limit is applied.
        var world = PersistentMemory.notes("list", "", "WORLD", "", "", 1).toString();
        assertTrue(world.contains(a.get("id").getAsString()) && !world.contains("id-" + n));
        assertTrue(PersistentMemory.notes("delete", "id-" + n, "", "", "", 32).get("deleted").getAsBoolean());
        // A second delete of the same id reports false.
        assertFalse(PersistentMemory.notes("delete", "id-" + n, "", "", "", 32).get("deleted").getAsBoolean());
        // Removes note a so it does not build up across runs.
        PersistentMemory.notes("delete", a.get("id").getAsString(), "", "", "", 32);
    }

    /** McpConfig.load: absent keys keep defaults, explicit nulls restored, a missing file written with defaults. */
    @Test
    void configLoadKeepsDefaultsAndWritesMissingFile() throws Exception {
        var saved = Files.readString(CONFIG);
        try {
            // The file sets only port and gives null for two fields; host and the duplicate window
            // must keep their defaults, and the nulls must become an empty token and no disabled
            // types.
            Files.writeString(CONFIG, "{\"port\": 9999, \"bearerToken\": null, \"disabledEventTypes\": null}");
            McpConfig config = McpConfig.load();
            assertEquals(9999, config.port);
            assertEquals("127.0.0.1", config.host);
            assertEquals(5, config.duplicateEventWindowSeconds);
            assertEquals("", config.bearerToken);
            assertTrue(config.isEventEnabled("chat"));
            Files.delete(CONFIG);
            // With the file deleted, load returns the default port 8765 and writes a new file with
            // defaults such as a journal capacity of 4096.
            assertEquals(8765, McpConfig.load().port);
            assertTrue(Files.readString(CONFIG).contains("\"eventJournalCapacity\": 4096"));
        } finally {
            // Puts the original config text back whatever the assertions did.
            Files.writeString(CONFIG, saved);
        }
    }
}
