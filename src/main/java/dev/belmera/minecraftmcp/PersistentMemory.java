/*
 * Keeps a small cross-chat memory on disk under the config directory: every sanitized event is
 * appended to a JSON-lines log, and selected events, notes and the latest player state are kept in
 * one JSON context that is rewritten whole after each change. Every public method except the
 * one-argument sanitize calls start first, which loads and normalizes the stored context once.
 * record routes each event by its type into capped lists or the latest_state map, and
 * updateDuplicate later patches occurrence counters on those stored copies in place. All state is
 * static, and the methods that touch it are synchronized on the class, so they share one lock.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

public final class PersistentMemory {
    /**
     * Pretty printing is used only for the context file; the event log uses COMPACT_GSON because
     * each event must fit on one line of the JSON-lines file.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final Gson COMPACT_GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes; once the log reaches this size, appendEvent rotates it
     * before writing.
     */
    private static final long MAX_LOG_BYTES = 8L * 1024L * 1024L;
    private static final int MAX_INSTRUCTIONS = 10;
    private static final int MAX_ACTIONS = 16;
    private static final int MAX_WORLD_CHANGES = 16;
    private static final int MAX_NOTE_TEXT = 2000;

    /**
     * These paths stay null until start runs. A null contextFile turns saving off, and a null
     * eventLog turns appending off.
     */
    private static Path directory;
    private static Path contextFile;
    private static Path eventLog;
    /**
     * Holds the live context that all methods read and change; snapshot and the note methods hand
     * out deep copies of it instead of the shared object.
     */
    private static JsonObject context = emptyContext();
    private static boolean started;
    /**
     * Time of the last successful save in epoch milliseconds. It is read only by updateDuplicate
     * to limit how often it writes.
     */
    private static long lastContextSave;

    private PersistentMemory() {
    }

    /**
     * Runs once; later calls return at once because started is set on both the success and the
     * failure path.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        directory = FMLPaths.CONFIGDIR.get().resolve("minecraft_mcp_memory");
        contextFile = directory.resolve("context.json");
        eventLog = directory.resolve("events.jsonl");
        try {
            Files.createDirectories(directory);
            if (Files.exists(contextFile)) {
                JsonElement loaded = JsonParser.parseString(Files.readString(contextFile));
                if (loaded.isJsonObject()) {
                    // A file whose top level is not an object is ignored, and the empty context
                    // stays in place.
                    context = normalize(loaded.getAsJsonObject());
                }
            }
            // Writes the normalized context back right away, so the file is created on first run
            // and any over-cap or oversized entries loaded from it are trimmed on disk too.
            saveContext();
            started = true;
        } catch (Throwable throwable) {
            MinecraftMcpMod.LOGGER.error("Could not initialize persistent MCP memory", throwable);
            context = emptyContext();
            // Saving stays off, so the file that could not be read is not overwritten by the empty
            // context.
            contextFile = null;
            // Marking start as done even after a failure stops every later call from retrying and
            // logging again. eventLog is already set by then, so appending still goes ahead.
            started = true;
        }
    }

    public static synchronized void record(JsonObject event) {
        if (!started) {
            start();
        }
        // Uses the same limits as on load (depth 6, 80 elements, 768 characters), so a stored
        // entry looks the same after a restart. A JSON object stays an object here; a null event
        // becomes JsonNull, and getAsJsonObject then throws.
        JsonObject safe = sanitize(event, 0, 6, 80, 768).getAsJsonObject();
        // Every event reaches the log before routing, including types the switch below does not
        // keep.
        appendEvent(safe);

        String type = JsonUtil.string(safe, "type", "unknown");
        switch (type) {
            case "chat_instruction" -> addBounded("user_instructions", safe, MAX_INSTRUCTIONS);
            case "agent_action" -> addBounded("agent_actions", safe, MAX_ACTIONS);
            case "block_placed", "block_broken", "blocks_changed" ->
                addBounded("world_changes", compactWorldChange(safe), MAX_WORLD_CHANGES);
            // latest_state holds one event per type, so each new event of that type replaces the
            // previous one.
            case "inventory_changed", "player_vitals_changed", "screen_changed" ->
                context.getAsJsonObject("latest_state").add(type, safe);
            default -> {
                // Unknown types leave the context untouched: updated_at is not changed and no save
                // happens.
                return;
            }
        }
        context.addProperty("updated_at", Instant.now().toString());
        // Each routed event rewrites the whole context file.
        saveContext();
    }

    public static synchronized JsonObject snapshot() {
        if (!started) {
            start();
        }
        // A deep copy, so callers cannot change the shared context through the returned object.
        return context.deepCopy();
    }

    public static synchronized JsonObject reference() {
        if (!started) {
            start();
        }
        // Returns only pointers to the routes and tool that serve the full memory, plus the
        // freshness marker, without any of the stored data.
        return JsonUtil.object(
                "route", "/context",
                "notes_route", "/notes",
                "events_route", "/events?since_seq=<seq>&limit=<1..4096>",
                "tool", "minecraft_memory_context",
                "updated_at", JsonUtil.string(context, "updated_at", ""),
                "session_id", EventJournal.sessionId()
        );
    }

    public static synchronized JsonObject compactSnapshot() {
        if (!started) {
            start();
        }
        // format_version 2 marks this summary shape, which differs from the stored context
        // (version 1). It keeps the newest 5 instructions, 6 actions and 6 world changes, plus up
        // to 64 notes from all categories.
        return JsonUtil.object(
                "format_version", 2,
                "updated_at", JsonUtil.string(context, "updated_at", ""),
                "session_id", EventJournal.sessionId(),
                "user_instructions", summarizeArray(context.getAsJsonArray("user_instructions"), 5, "instruction"),
                "recent_agent_actions", summarizeArray(context.getAsJsonArray("agent_actions"), 6, "action"),
                "recent_world_changes", summarizeArray(context.getAsJsonArray("world_changes"), 6, "world"),
                "latest_state", summarizeLatestState(context.getAsJsonObject("latest_state")),
                "notes", notesSnapshot("", 64).get("notes"),
                "full_context_tool", "minecraft_memory_context"
        );
    }

    public static synchronized JsonObject notes(String action, String id, String category, String title, String text, int limit) {
        if (!started) {
            start();
        }
        // The action is compared in lower case, so "LIST" works; a null action throws
        // NullPointerException before the switch.
        return switch (action.toLowerCase(Locale.ROOT)) {
            case "list" -> notesSnapshot(category, limit);
            case "upsert" -> upsertNote(id, category, title, text);
            case "delete" -> deleteNote(id);
            default -> throw new IllegalArgumentException("action must be list, upsert or delete");
        };
    }

    public static synchronized JsonObject notesSnapshot(String category, int limit) {
        if (!started) {
            start();
        }
        // Clamps the limit to 1..64; for example, 0 becomes 1 and 100 becomes 64.
        int safeLimit = Math.max(1, Math.min(64, limit));
        // Stored categories are trimmed and lower-cased by upsertNote, so the filter is normalized
        // the same way to compare equal. A blank or null category means no filter.
        String filter = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        JsonArray output = new JsonArray();
        JsonArray notes = context.getAsJsonArray("notes");
        // The category filter runs first, then only the newest safeLimit matching notes are kept.
        for (int i = 0; i < notes.size(); i++) {
            JsonObject note = notes.get(i).getAsJsonObject();
            if (filter.isEmpty() || filter.equals(JsonUtil.string(note, "category", ""))) {
                output.add(note.deepCopy());
            }
        }
        // Notes are appended at the end, so removing from the front drops the oldest. With 10
        // matches and a limit of 3, only the last 3 remain.
        while (output.size() > safeLimit) {
            output.remove(0);
        }
        return JsonUtil.object("notes", output, "count", output.size());
    }

    private static JsonObject upsertNote(String rawId, String category, String title, String text) {
        if (title == null || title.isBlank()) {
            throw new IllegalArgumentException("title is required for upsert");
        }
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("text is required for upsert");
        }
        // A blank or null id becomes empty, which switches matching to category and title below.
        String id = rawId == null ? "" : rawId.trim();
        String normalizedCategory = category == null || category.isBlank()
                ? "general"
                : category.trim().toLowerCase(Locale.ROOT);
        // A title longer than 160 characters is cut to 160 plus "...", so it can be at most 163
        // characters long.
        String storedTitle = truncate(title.trim(), 160);
        JsonArray notes = context.getAsJsonArray("notes");
        JsonObject note = null;
        for (JsonElement value : notes) {
            JsonObject candidate = value.getAsJsonObject();
            // When an id is given, only the id is matched. Without an id, a note matches on the
            // same normalized category and a title equal ignoring case to the title as stored
            // (trimmed and cut), so repeating an upsert updates the note instead of adding a
            // duplicate.
            if ((!id.isEmpty() && id.equals(JsonUtil.string(candidate, "id", "")))
                    || (id.isEmpty()
                    && normalizedCategory.equals(JsonUtil.string(candidate, "category", ""))
                    && storedTitle.equalsIgnoreCase(JsonUtil.string(candidate, "title", "")))) {
                note = candidate;
                break;
            }
        }
        String now = Instant.now().toString();
        boolean created = note == null;
        // Only a new note gets created_at, and it uses the given id or a random UUID. It goes at
        // the end of the list, making it the newest.
        if (created) {
            note = JsonUtil.object("id", id.isEmpty() ? UUID.randomUUID().toString() : id, "created_at", now);
            notes.add(note);
        }
        // On a match by id, these fields overwrite the old ones, so the note can move to another
        // category.
        note.addProperty("category", normalizedCategory);
        note.addProperty("title", storedTitle);
        note.addProperty("text", truncate(text.trim(), MAX_NOTE_TEXT));
        note.addProperty("updated_at", now);
        // The list only grows when a note is created, so this cap removes the oldest note once a
        // 65th is added.
        while (notes.size() > 64) {
            notes.remove(0);
        }
        context.addProperty("updated_at", now);
        saveContext();
        // Returns a copy so the caller cannot change the stored note.
        return JsonUtil.object("created", created, "note", note.deepCopy());
    }

    private static JsonObject deleteNote(String id) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id is required for delete");
        }
        JsonArray notes = context.getAsJsonArray("notes");
        boolean deleted = false;
        // Walking backwards keeps later indices valid after a removal, and every note carrying the
        // id is removed, not just the first one.
        for (int i = notes.size() - 1; i >= 0; i--) {
            if (id.equals(JsonUtil.string(notes.get(i).getAsJsonObject(), "id", ""))) {
                notes.remove(i);
                deleted = true;
            }
        }
        // Nothing is written when no note matched, and the result then reports deleted false.
        if (deleted) {
            context.addProperty("updated_at", Instant.now().toString());
            saveContext();
        }
        return JsonUtil.object("deleted", deleted, "id", id);
    }

    /**
     * Updates occurrences and last_time of stored events matching session_id and seq.
     * The context is saved at most once every five seconds from here.
     */
    public static synchronized void updateDuplicate(
            String sessionId,
            long sequence,
            int occurrences,
            String lastTime
    ) {
        if (!started) {
            start();
        }
        // The |= operator always evaluates both sides, so all three lists are scanned even after
        // an earlier match.
        boolean changed = updateInArray(context.getAsJsonArray("user_instructions"), sessionId, sequence, occurrences, lastTime);
        changed |= updateInArray(context.getAsJsonArray("agent_actions"), sessionId, sequence, occurrences, lastTime);
        changed |= updateInArray(context.getAsJsonArray("world_changes"), sessionId, sequence, occurrences, lastTime);
        JsonObject latest = context.getAsJsonObject("latest_state");
        for (Map.Entry<String, JsonElement> entry : latest.entrySet()) {
            if (updateEvent(entry.getValue(), sessionId, sequence, occurrences, lastTime)) {
                changed = true;
            }
        }
        if (changed) {
            // updated_at takes the caller's lastTime string, not the current clock.
            context.addProperty("updated_at", lastTime);
            // Limits saves to one every five seconds. A change made 3 seconds after the last save
            // stays in memory only until the next record, note change or later duplicate update
            // saves the file.
            if (System.currentTimeMillis() - lastContextSave >= 5_000L) {
                saveContext();
            }
        }
    }

    public static JsonElement sanitize(JsonElement value) {
        // Public variant with tighter limits: depth 5, 48 elements, 512 characters.
        return sanitize(value, 0, 5, 48, 512);
    }

    /**
     * The base shape that every loaded context is merged into, so the arrays and the latest_state
     * object that other methods fetch by key are always present.
     */
    private static JsonObject emptyContext() {
        return JsonUtil.object(
                "format_version", 1,
                "updated_at", Instant.now().toString(),
                "purpose",
                "Compact cross-chat handoff. New agents should read user_instructions and agent_actions before acting.",
                "user_instructions", new JsonArray(),
                "agent_actions", new JsonArray(),
                "world_changes", new JsonArray(),
                "notes", new JsonArray(),
                "latest_state", new JsonObject()
        );
    }

    private static JsonObject normalize(JsonObject loaded) {
        JsonObject normalized = emptyContext();
        // Only these two keys are copied unchanged; format_version always comes from emptyContext,
        // and unknown keys are dropped.
        for (String key : new String[]{"updated_at", "purpose"}) {
            if (loaded.has(key)) {
                normalized.add(key, loaded.get(key));
            }
        }
        // Each list keeps only its newest entries up to its cap, and every entry is sanitized
        // again on load.
        // Note text keeps the length upsert lets it have (MAX_NOTE_TEXT characters and "..."); other
        // strings are cut at 768.
        copyArray(loaded, normalized, "user_instructions", MAX_INSTRUCTIONS, 768);
        copyArray(loaded, normalized, "agent_actions", MAX_ACTIONS, 768);
        copyArray(loaded, normalized, "world_changes", MAX_WORLD_CHANGES, 768);
        // Allowing 2000 + 3 characters keeps upserted note text, which may end in "...", from
        // being cut again on reload.
        copyArray(loaded, normalized, "notes", 64, MAX_NOTE_TEXT + "...".length());

        // Loaded world changes go through compactWorldChange too, so entries that still hold full
        // placed/broken/changed arrays are reduced to samples like freshly recorded ones.
        JsonArray compactWorld = new JsonArray();
        for (JsonElement value : normalized.getAsJsonArray("world_changes")) {
            compactWorld.add(value.isJsonObject() ? compactWorldChange(value.getAsJsonObject()) : value);
        }
        normalized.add("world_changes", compactWorld);
        // latest_state is sanitized as one tree, so each stored event inside it sits one level
        // deeper and keeps one less level of nesting than a list entry does.
        if (loaded.has("latest_state") && loaded.get("latest_state").isJsonObject()) {
            normalized.add("latest_state", sanitize(loaded.get("latest_state"), 0, 6, 80, 768));
        }
        return normalized;
    }

    private static void copyArray(JsonObject source, JsonObject target, String key, int limit, int maxString) {
        if (!source.has(key) || !source.get(key).isJsonArray()) {
            return;
        }
        JsonArray values = source.getAsJsonArray(key);
        JsonArray copy = new JsonArray();
        // Keeps the newest entries; with 20 stored and a limit of 10, indices 10 to 19 are copied.
        int start = Math.max(0, values.size() - limit);
        for (int i = start; i < values.size(); i++) {
            copy.add(sanitize(values.get(i), 0, 6, 80, maxString));
        }
        target.add(key, copy);
    }

    private static void addBounded(String key, JsonObject event, int limit) {
        JsonArray values = context.getAsJsonArray(key);
        // A copy is stored so later changes to the caller's object do not reach the context.
        values.add(event.deepCopy());
        while (values.size() > limit) {
            values.remove(0);
        }
    }

    /**
     * Each placed, broken or changed array is replaced by its first 8 entries under key_sample,
     * with key_sample_size giving how many were kept, not the original length. For example, 20
     * placed blocks become placed_sample with 8 entries and placed_sample_size 8. The original
     * keys are removed, so a second pass leaves the event as it is.
     */
    private static JsonObject compactWorldChange(JsonObject event) {
        JsonObject compact = event.deepCopy();
        if (!compact.has("data") || !compact.get("data").isJsonObject()) {
            return compact;
        }
        JsonObject data = compact.getAsJsonObject("data");
        for (String key : new String[]{"placed", "broken", "changed"}) {
            if (!data.has(key) || !data.get(key).isJsonArray()) {
                continue;
            }
            JsonArray source = data.getAsJsonArray(key);
            JsonArray sample = new JsonArray();
            int count = Math.min(8, source.size());
            for (int i = 0; i < count; i++) {
                sample.add(source.get(i));
            }
            data.remove(key);
            data.add(key + "_sample", sample);
            data.addProperty(key + "_sample_size", count);
        }
        return compact;
    }

    private static boolean updateInArray(
            JsonArray values,
            String sessionId,
            long sequence,
            int occurrences,
            String lastTime
    ) {
        boolean changed = false;
        for (JsonElement value : values) {
            if (updateEvent(value, sessionId, sequence, occurrences, lastTime)) {
                changed = true;
            }
        }
        return changed;
    }

    private static boolean updateEvent(
            JsonElement value,
            String sessionId,
            long sequence,
            int occurrences,
            String lastTime
    ) {
        if (value == null || !value.isJsonObject()) {
            return false;
        }
        JsonObject event = value.getAsJsonObject();
        // An event matches only when both its session_id and its numeric seq equal the arguments;
        // events with no seq are never matched.
        if (!sessionId.equals(JsonUtil.string(event, "session_id", ""))
                || !event.has("seq") || event.get("seq").getAsLong() != sequence) {
            return false;
        }
        event.addProperty("occurrences", occurrences);
        event.addProperty("last_time", lastTime);
        return true;
    }

    /**
     * Takes at most the newest limit entries and skips entries that are not objects, so the result
     * can be shorter than limit. kind picks which fields of data are copied after the shared
     * header.
     */
    private static JsonArray summarizeArray(JsonArray values, int limit, String kind) {
        JsonArray result = new JsonArray();
        int start = Math.max(0, values.size() - limit);
        for (int i = start; i < values.size(); i++) {
            JsonElement value = values.get(i);
            if (!value.isJsonObject()) {
                continue;
            }
            JsonObject event = value.getAsJsonObject();
            JsonObject data = event.has("data") && event.get("data").isJsonObject()
                    ? event.getAsJsonObject("data")
                    : new JsonObject();
            JsonObject summary = eventHeader(event);
            switch (kind) {
                case "instruction" -> {
                    summary.addProperty("message", truncate(JsonUtil.string(data, "message", ""), 240));
                    summary.addProperty("command", JsonUtil.bool(data, "command", false));
                }
                case "action" -> {
                    summary.addProperty("tool", JsonUtil.string(data, "tool", ""));
                    summary.addProperty("status", JsonUtil.string(data, "status", ""));
                    if (data.has("error")) {
                        // getAsString is used on the error value, so a non-primitive error throws
                        // instead of being summarized.
                        summary.addProperty("error", truncate(data.get("error").getAsString(), 180));
                    }
                    if (data.has("result") && data.get("result").isJsonObject()) {
                        JsonObject actionResult = data.getAsJsonObject("result");
                        if (actionResult.has("task_id")) {
                            summary.add("task_id", actionResult.get("task_id"));
                        }
                        if (actionResult.has("message")) {
                            summary.addProperty("message", truncate(actionResult.get("message").getAsString(), 180));
                        }
                    }
                }
                case "world" -> {
                    summary.addProperty("source", JsonUtil.string(data, "source", ""));
                    for (String key : new String[]{
                            "total", "placed_count", "broken_count", "changed_count"
                    }) {
                        if (data.has(key) && data.get(key).isJsonPrimitive()) {
                            summary.add(key, data.get(key));
                        }
                    }
                    if (data.has("position")) {
                        summary.add("position", data.get("position"));
                    }
                    if (data.has("center")) {
                        summary.add("center", data.get("center"));
                    }
                    if (data.has("before")) {
                        summary.add("before", data.get("before"));
                    }
                    if (data.has("after")) {
                        summary.add("after", data.get("after"));
                    }
                }
                default -> {
                }
            }
            result.add(summary);
        }
        return result;
    }

    private static JsonObject eventHeader(JsonObject event) {
        JsonObject result = JsonUtil.object(
                "time", JsonUtil.string(event, "time", ""),
                "type", JsonUtil.string(event, "type", "")
        );
        if (event.has("session_id")) {
            result.add("session_id", event.get("session_id"));
        }
        // Counts default to 1 unless the event carries both session_id and occurrences, which
        // updateDuplicate sets.
        int occurrences = event.has("session_id") && event.has("occurrences")
                ? event.get("occurrences").getAsInt()
                : 1;
        result.addProperty("occurrences", occurrences);
        if (event.has("last_time")) {
            result.add("last_time", event.get("last_time"));
        }
        return result;
    }

    /**
     * Reduces each stored state event to a few fields; the screen's class comes from data.to, and
     * keys with no stored event are left out.
     */
    private static JsonObject summarizeLatestState(JsonObject latest) {
        JsonObject result = new JsonObject();
        if (latest.has("screen_changed") && latest.get("screen_changed").isJsonObject()) {
            JsonObject event = latest.getAsJsonObject("screen_changed");
            JsonObject data = event.has("data") && event.get("data").isJsonObject()
                    ? event.getAsJsonObject("data") : new JsonObject();
            result.add("screen", JsonUtil.object(
                    "time", JsonUtil.string(event, "time", ""),
                    "class", JsonUtil.string(data, "to", ""),
                    "title", JsonUtil.string(data, "title", "")
            ));
        }
        if (latest.has("player_vitals_changed") && latest.get("player_vitals_changed").isJsonObject()) {
            JsonObject event = latest.getAsJsonObject("player_vitals_changed");
            JsonObject data = event.has("data") && event.get("data").isJsonObject()
                    ? event.getAsJsonObject("data") : new JsonObject();
            result.add("vitals", JsonUtil.object(
                    "time", JsonUtil.string(event, "time", ""),
                    "health", data.has("health") ? data.get("health") : JsonNull.INSTANCE,
                    "hunger", data.has("hunger") ? data.get("hunger") : JsonNull.INSTANCE
            ));
        }
        if (latest.has("inventory_changed") && latest.get("inventory_changed").isJsonObject()) {
            JsonObject event = latest.getAsJsonObject("inventory_changed");
            JsonObject data = event.has("data") && event.get("data").isJsonObject()
                    ? event.getAsJsonObject("data") : new JsonObject();
            result.add("inventory", JsonUtil.object(
                    "time", JsonUtil.string(event, "time", ""),
                    "selected_hotbar_slot", data.has("selected_hotbar_slot") ? data.get("selected_hotbar_slot") : JsonNull.INSTANCE,
                    "changed_slots", data.has("changes") && data.get("changes").isJsonArray()
                            ? data.getAsJsonArray("changes").size() : 0
            ));
        }
        return result;
    }

    private static String truncate(String value, int limit) {
        // The marker is added after the limit, so a cut string is limit + 3 characters long.
        return value.length() <= limit ? value : value.substring(0, limit) + "...";
    }

    private static void appendEvent(JsonObject event) {
        if (eventLog == null) {
            return;
        }
        try {
            // Rotation keeps just one previous file and replaces it each time. The size check
            // happens before the append, so the log can pass 8 MiB by one event.
            if (Files.exists(eventLog) && Files.size(eventLog) >= MAX_LOG_BYTES) {
                Files.move(eventLog, directory.resolve("events.previous.jsonl"), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.writeString(
                    eventLog,
                    COMPACT_GSON.toJson(event) + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            MinecraftMcpMod.LOGGER.warn("Could not append MCP memory event", exception);
        }
    }

    private static void saveContext() {
        if (contextFile == null) {
            return;
        }
        // Writing to a temporary file and then moving it means context.json is only ever replaced
        // whole, never left half written.
        Path temporary = directory.resolve("context.json.tmp");
        try {
            Files.writeString(temporary, GSON.toJson(context), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            try {
                Files.move(temporary, contextFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsupportedAtomicMove) {
                Files.move(temporary, contextFile, StandardCopyOption.REPLACE_EXISTING);
            }
            // Updated only after the file was replaced, so a failed save does not hold back the
            // next throttled save in updateDuplicate.
            lastContextSave = System.currentTimeMillis();
        } catch (IOException exception) {
            MinecraftMcpMod.LOGGER.warn("Could not save compact MCP memory", exception);
        }
    }

    /**
     * Builds a bounded copy of a JSON tree. Strings longer than maxString are cut and end in a
     * single "…" character. Arrays keep maxElements items plus a "<N more>" string, so 100 items
     * with a limit of 80 give 80 items and "<20 more>". Objects stop after maxElements entries and
     * add _truncated true.
     */
    private static JsonElement sanitize(
            JsonElement value,
            int depth,
            int maxDepth,
            int maxElements,
            int maxString
    ) {
        if (value == null || value.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        // Null is checked first, so nulls stay null even at the depth limit. Any other value at
        // depth maxDepth or below, primitives included, becomes the "<max-depth>" marker; with
        // maxDepth 6, the root is at depth 0.
        if (depth >= maxDepth) {
            return new JsonPrimitive("<max-depth>");
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isString()) {
                String text = primitive.getAsString();
                return new JsonPrimitive(text.length() <= maxString ? text : text.substring(0, maxString) + "…");
            }
            return primitive.deepCopy();
        }
        if (value.isJsonArray()) {
            JsonArray output = new JsonArray();
            JsonArray input = value.getAsJsonArray();
            int count = Math.min(input.size(), maxElements);
            for (int i = 0; i < count; i++) {
                output.add(sanitize(input.get(i), depth + 1, maxDepth, maxElements, maxString));
            }
            if (input.size() > count) {
                output.add("<" + (input.size() - count) + " more>");
            }
            return output;
        }
        JsonObject output = new JsonObject();
        int count = 0;
        for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
            // The check runs before each entry is added, so exactly maxElements entries are kept,
            // and the flag is added only when at least one more entry exists.
            if (count++ >= maxElements) {
                output.addProperty("_truncated", true);
                break;
            }
            output.add(entry.getKey(), sanitize(entry.getValue(), depth + 1, maxDepth, maxElements, maxString));
        }
        return output;
    }
}
