/*
 * Keeps an in-memory, sequence-numbered journal of client events for one session and hands them
 * out in batches. publish filters by config, drops repeats of a dedupe key seen within 1.5 s,
 * folds identical undelivered events within a configured window into one entry with an occurrence
 * count, and trims the oldest entries past capacity. Two cursors track delivery: nextBatch
 * advances one for every type except chat_instruction, and nextUserMessages advances the other for
 * chat_instruction only, while readSince reads without moving either. attachToResponse bundles
 * both batches and a memory reference into a response object. All state is static, and every
 * method that touches mutable state is synchronized on the class.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class EventJournal {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Sequence numbers start at 1, and get() reports the last one assigned, so latest_seq is 0
     * before any event.
     */
    private static final AtomicLong NEXT_SEQUENCE = new AtomicLong();
    /**
     * Generated once per class load, so every seq is scoped to this id.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();
    /**
     * Events are appended in seq order and removed only from the front or by removeIf, so
     * iteration always runs in ascending seq.
     */
    private static final Deque<JsonObject> EVENTS = new ArrayDeque<>();
    /**
     * Maps a dedupe key to the last time in ms it was offered; entries live 10 s, but suppression
     * only lasts 1.5 s.
     */
    private static final Map<String, Long> RECENT_KEYS = new HashMap<>();
    /**
     * Message text to the time it was noted, used by consumeKnownChatEcho and expired after 10 s
     * like LOCAL_CHAT.
     */
    private static final Map<String, Long> AGENT_CHAT = new HashMap<>();
    private static final Map<String, Long> LOCAL_CHAT = new HashMap<>();
    /**
     * Insertion order lets the 8192-entry cap evict the oldest signature first.
     */
    private static final Map<String, DuplicateRecord> DUPLICATES = new LinkedHashMap<>();
    private static final Set<String> NEVER_COLLAPSE = Set.of("chat", "chat_instruction", "agent_action");
    private static final List<String> KNOWN_TYPES = List.of(
            "chat",
            "chat_instruction",
            "screen_changed",
            "block_placed",
            "block_broken",
            "blocks_changed",
            "inventory_changed",
            "player_vitals_changed",
            "agent_action",
            "task_status_changed"
    );
    /**
     * Highest seq handed out by a consuming nextBatch; events at or below it count as delivered
     * and are no longer folded into or removed.
     */
    private static long deliveredSequence;
    private static long deliveredChatSequence;
    /**
     * Counts only events trimmed for capacity, not those taken out by removePending.
     */
    private static long droppedEvents;

    private EventJournal() {
    }

    public static synchronized void publish(String type, JsonObject data) {
        publish(type, data, null);
    }

    public static synchronized void publish(String type, JsonObject data, String dedupeKey) {
        // Lower-cased before the config check, so "Chat" and "chat" are the same type.
        type = type.toLowerCase(Locale.ROOT);
        if (!McpRuntime.config().isEventEnabled(type)) {
            return;
        }
        long now = System.currentTimeMillis();
        // Pruning first keeps expired keys and signatures from suppressing or folding this event.
        pruneRecent(now);
        // put refreshes the timestamp even when the event is suppressed, so a key repeated every
        // second stays suppressed: offered at 0, 1000 and 2000 ms, only the first is published
        // since 2000 - 1000 < 1500.
        if (dedupeKey != null) {
            Long previous = RECENT_KEYS.put(dedupeKey, now);
            if (previous != null && now - previous < 1500) {
                return;
            }
        }
        String duplicateSignature = null;
        int duplicateWindow = McpRuntime.config().duplicateEventWindowSeconds;
        if (duplicateWindow > 0 && !NEVER_COLLAPSE.contains(type)) {
            // Identical events within the window are folded into the earlier one
            duplicateSignature = signature(type, data);
            DuplicateRecord previous = DUPLICATES.get(duplicateSignature);
            // lastSeen moves forward on every fold, so the window slides. Only an event not yet
            // delivered is folded into; a repeat of a delivered one gets a new seq.
            if (previous != null && now - previous.lastSeen <= duplicateWindow * 1000L
                    && previous.event.get("seq").getAsLong() > deliveredSequence) {
                // With a 5 s window, repeats at 0, 4 and 8 s all fold into one event, because each
                // fold resets lastSeen.
                previous.lastSeen = now;
                previous.occurrences++;
                // This mutates the event already held in EVENTS and keeps its seq.
                previous.event.addProperty("occurrences", previous.occurrences);
                previous.event.addProperty("last_time", Instant.now().toString());
                // Persistent memory is told the new count under the same session and seq instead
                // of receiving a new record.
                PersistentMemory.updateDuplicate(
                        SESSION_ID,
                        previous.event.get("seq").getAsLong(),
                        previous.occurrences,
                        previous.event.get("last_time").getAsString()
                );
                return;
            }
        }
        // A seq is assigned only after every early return, so suppressed and folded events use no
        // numbers.
        long sequence = NEXT_SEQUENCE.incrementAndGet();
        String timestamp = Instant.now().toString();
        JsonObject event = JsonUtil.object(
                "session_id", SESSION_ID,
                "seq", sequence,
                "time", timestamp,
                "first_time", timestamp,
                "last_time", timestamp,
                "occurrences", 1,
                "client_tick", ActionRuntime.currentTick(),
                "type", type,
                "data", data == null ? new JsonObject() : data
        );
        // The event is appended before the capacity trim, so with a capacity of 0 it is dropped at
        // once and counted in droppedEvents.
        EVENTS.addLast(event);
        if (duplicateSignature != null) {
            // No record is stored when the window is 0 or the type is in NEVER_COLLAPSE, so such
            // events are never folded.
            DUPLICATES.put(duplicateSignature, new DuplicateRecord(type, event, now));
            while (DUPLICATES.size() > 8192) {
                DUPLICATES.remove(DUPLICATES.keySet().iterator().next());
            }
        }
        // Recorded before trimming, so persistent memory still gets events the journal drops.
        PersistentMemory.record(event);
        int capacity = McpRuntime.config().eventJournalCapacity;
        while (EVENTS.size() > capacity) {
            EVENTS.removeFirst();
            droppedEvents++;
        }
    }

    /**
     * Returns how many events were removed.
     */
    public static synchronized int removePending(String type) {
        int before = EVENTS.size();
        // Only events past the delivery cursor are removed, the chat cursor for chat
        // instructions. Delivered events stay available to readSince.
        long cursor = "chat_instruction".equals(type) ? deliveredChatSequence : deliveredSequence;
        EVENTS.removeIf(event -> event.get("seq").getAsLong() > cursor
                && type.equals(JsonUtil.string(event, "type", "")));
        // Every signature of the type is dropped, delivered or not, so a later identical event
        // starts a fresh entry instead of folding into one that is gone.
        DUPLICATES.entrySet().removeIf(entry -> type.equals(entry.getValue().type));
        return before - EVENTS.size();
    }

    /**
     * A new list each call, so callers cannot change KNOWN_TYPES.
     */
    public static List<String> knownTypes() {
        return new ArrayList<>(KNOWN_TYPES);
    }

    public static String sessionId() {
        return SESSION_ID;
    }

    /**
     * With consume false the batch is only a peek and the cursor stays put, so the same events
     * come back next time.
     */
    public static synchronized JsonObject nextBatch(boolean consume) {
        int limit = McpRuntime.config().maxPendingUpdatesPerResponse;
        JsonArray values = new JsonArray();
        // An empty journal counts as starting one past the latest seq: with latest 10, oldest is
        // 11.
        long oldest = EVENTS.isEmpty() ? NEXT_SEQUENCE.get() + 1 : EVENTS.getFirst().get("seq").getAsLong();
        // True when events after the cursor were trimmed before delivery: cursor 5 and oldest 9
        // gives 5 < 8, so seq 6 to 8 were lost.
        boolean overflow = deliveredSequence < oldest - 1;
        long last = deliveredSequence;
        int remaining = 0;
        for (JsonObject event : EVENTS) {
            long sequence = event.get("seq").getAsLong();
            // Chat instructions are skipped here but left in place; moving this cursor past them
            // does not touch deliveredChatSequence.
            if (sequence <= deliveredSequence || "chat_instruction".equals(JsonUtil.string(event, "type", ""))) {
                continue;
            }
            // Beyond the limit, events are only counted, and last stays on the final included seq,
            // so the rest come in a later batch.
            if (values.size() < limit) {
                values.add(forPending(event));
                last = sequence;
            } else {
                remaining++;
            }
        }
        if (consume) {
            deliveredSequence = last;
        }
        return JsonUtil.object(
                "session_id", SESSION_ID,
                "from_seq", values.isEmpty() ? deliveredSequence : values.get(0).getAsJsonObject().get("seq").getAsLong(),
                "to_seq", last,
                "latest_seq", NEXT_SEQUENCE.get(),
                "events", values,
                "remaining", remaining,
                "consume_once", consume,
                "history_route", "/events?since_seq=<seq>&limit=<1..4096>",
                "history_tool", "minecraft_event_journal",
                "overflow", overflow,
                "dropped_total", droppedEvents
        );
    }

    /**
     * Same cursor scheme as nextBatch but for chat_instruction only, with a fixed cap of 32
     * messages per call.
     */
    public static synchronized JsonObject nextUserMessages(boolean consume) {
        JsonArray messages = new JsonArray();
        long last = deliveredChatSequence;
        int remaining = 0;
        for (JsonObject event : EVENTS) {
            long sequence = event.get("seq").getAsLong();
            if (sequence <= deliveredChatSequence
                    || !"chat_instruction".equals(JsonUtil.string(event, "type", ""))) {
                continue;
            }
            if (messages.size() < 32) {
                // Missing data fields fall back to source "local_user", an empty message and
                // command false.
                JsonObject data = event.has("data") && event.get("data").isJsonObject()
                        ? event.getAsJsonObject("data") : new JsonObject();
                messages.add(JsonUtil.object(
                        "session_id", JsonUtil.string(event, "session_id", SESSION_ID),
                        "seq", sequence,
                        "time", JsonUtil.string(event, "time", ""),
                        "source", JsonUtil.string(data, "source", "local_user"),
                        "message", JsonUtil.string(data, "message", ""),
                        "command", JsonUtil.bool(data, "command", false)
                ));
                last = sequence;
            } else {
                remaining++;
            }
        }
        if (consume) {
            deliveredChatSequence = last;
        }
        return JsonUtil.object(
                "messages", messages,
                "remaining", remaining,
                "consume_once", consume,
                "history_route", "/events?since_seq=<seq>&limit=<1..4096>"
        );
    }

    /**
     * The limit is clamped to 1..4096, so 0 yields 1 and 10000 yields 4096; neither delivery
     * cursor moves.
     */
    public static synchronized JsonObject readSince(long sinceSequence, int limit) {
        int safeLimit = Math.max(1, Math.min(4096, limit));
        JsonArray values = new JsonArray();
        int remaining = 0;
        for (JsonObject event : EVENTS) {
            if (event.get("seq").getAsLong() <= sinceSequence) {
                continue;
            }
            if (values.size() < safeLimit) {
                // Deep copies keep callers from mutating journal entries, which folding may still
                // update.
                values.add(event.deepCopy());
            } else {
                remaining++;
            }
        }
        // overflow means events after sinceSequence were trimmed: since 3 with oldest 7 gives 3 <
        // 6.
        long oldest = EVENTS.isEmpty() ? NEXT_SEQUENCE.get() + 1 : EVENTS.getFirst().get("seq").getAsLong();
        return JsonUtil.object(
                "session_id", SESSION_ID,
                "since_seq", sinceSequence,
                "latest_seq", NEXT_SEQUENCE.get(),
                "oldest_available_seq", oldest,
                "events", values,
                "remaining", remaining,
                "consuming", false,
                "overflow", sinceSequence < oldest - 1,
                "dropped_total", droppedEvents
        );
    }

    /**
     * Both batches use the same consume flag. The update is added as a text item if result has a
     * content array, else as result.contextUpdate, else under error.data, else at the top level.
     */
    public static synchronized void attachToResponse(JsonObject response, boolean consume) {
        JsonObject pending = nextBatch(consume);
        JsonObject userMessages = nextUserMessages(consume);
        JsonObject contextReference = PersistentMemory.reference();
        JsonObject update = JsonUtil.object(
                "userMessages", userMessages,
                "pendingUpdates", pending,
                "context", contextReference
        );
        if (response.has("result") && response.get("result").isJsonObject()) {
            JsonObject result = response.getAsJsonObject("result");
            if (result.has("content") && result.get("content").isJsonArray()) {
                result.getAsJsonArray("content").add(JsonUtil.object(
                        "type", "text", "text", GSON.toJson(update)));
            } else {
                result.add("contextUpdate", update);
            }
        } else if (response.has("error") && response.get("error").isJsonObject()) {
            JsonObject error = response.getAsJsonObject("error");
            // A data value that is not an object is replaced by a new object holding only
            // contextUpdate.
            JsonObject data = error.has("data") && error.get("data").isJsonObject()
                    ? error.getAsJsonObject("data") : new JsonObject();
            data.add("contextUpdate", update);
            error.add("data", data);
        } else {
            response.add("contextUpdate", update);
        }
    }

    /**
     * Only remembered for 10 s so the echo of this message can be recognized; nothing is
     * published.
     */
    public static synchronized void noteAgentChat(String message) {
        AGENT_CHAT.put(message, System.currentTimeMillis());
    }

    /**
     * Local chat is both remembered for echo matching and published as a chat_instruction, with
     * command set when it starts with "/".
     */
    public static synchronized void noteLocalUserChat(String message) {
        LOCAL_CHAT.put(message, System.currentTimeMillis());
        publish("chat_instruction", JsonUtil.object(
                "source", "local_user",
                "message", message,
                "command", message.startsWith("/")
        ));
    }

    /**
     * Exact string match; each note absorbs one echo, and agent notes are checked first, so a
     * message noted by both keeps its local note.
     */
    public static synchronized boolean consumeKnownChatEcho(String rawMessage) {
        long now = System.currentTimeMillis();
        pruneChats(now);
        if (AGENT_CHAT.remove(rawMessage) != null) {
            return true;
        }
        return LOCAL_CHAT.remove(rawMessage) != null;
    }

    /**
     * Unlike publish, this only reads the timestamp and does not refresh it.
     */
    public static synchronized boolean recentlySeen(String dedupeKey) {
        Long timestamp = RECENT_KEYS.get(dedupeKey);
        return timestamp != null && System.currentTimeMillis() - timestamp < 1500;
    }

    private static void pruneRecent(long now) {
        RECENT_KEYS.entrySet().removeIf(entry -> now - entry.getValue() > 10_000);
        int duplicateWindow = McpRuntime.config().duplicateEventWindowSeconds;
        // A window of 0 or less clears every signature, matching publish, which then stores none.
        DUPLICATES.entrySet().removeIf(entry -> duplicateWindow <= 0
                || now - entry.getValue().lastSeen > duplicateWindow * 1000L);
        pruneChats(now);
    }

    private static void pruneChats(long now) {
        AGENT_CHAT.entrySet().removeIf(entry -> now - entry.getValue() > 10_000);
        LOCAL_CHAT.entrySet().removeIf(entry -> now - entry.getValue() > 10_000);
    }

    // Type-prefixed SHA-256 of the type and serialized payload
    private static String signature(String type, JsonObject data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(type.getBytes(StandardCharsets.UTF_8));
            // The zero byte separates type from payload in the hashed input. The payload is hashed
            // as Gson writes it, so the same fields in a different order give a different
            // signature.
            digest.update((byte) 0);
            digest.update(GSON.toJson(data == null ? new JsonObject() : data).getBytes(StandardCharsets.UTF_8));
            return type + ":" + HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this is not expected to be thrown.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Builds a compact per-type summary for pending batches; only the listed keys are copied, and
     * absent ones are skipped.
     */
    private static JsonObject forPending(JsonObject event) {
        String type = JsonUtil.string(event, "type", "");
        JsonObject data = event.has("data") && event.get("data").isJsonObject()
                ? event.getAsJsonObject("data") : new JsonObject();
        // last_time falls back to time, and occurrences defaults to 1 when absent.
        JsonObject summary = JsonUtil.object(
                "session_id", JsonUtil.string(event, "session_id", SESSION_ID),
                "seq", event.get("seq"),
                "time", JsonUtil.string(event, "time", ""),
                "last_time", JsonUtil.string(event, "last_time", JsonUtil.string(event, "time", "")),
                "occurrences", event.has("occurrences") ? event.get("occurrences") : 1,
                "type", type
        );
        JsonObject compactData = new JsonObject();
        switch (type) {
            case "chat", "chat_instruction" -> copy(compactData, data,
                    "source", "sender_name", "message", "display", "command");
            case "screen_changed" -> copy(compactData, data, "from", "to", "title");
            case "player_vitals_changed" -> copy(compactData, data,
                    "health_before", "health", "hunger_before", "hunger");
            case "inventory_changed" -> {
                copy(compactData, data, "selected_hotbar_slot");
                JsonArray changes = new JsonArray();
                if (data.has("changes") && data.get("changes").isJsonArray()) {
                    JsonArray input = data.getAsJsonArray("changes");
                    // At most 8 changes are kept, with changes_total giving the full count: 20
                    // changes yields 8 entries and changes_total 20.
                    for (int i = 0; i < Math.min(8, input.size()); i++) {
                        JsonObject change = input.get(i).getAsJsonObject();
                        JsonObject compactChange = new JsonObject();
                        copy(compactChange, change, "slot", "before", "after");
                        changes.add(compactChange);
                    }
                    compactData.addProperty("changes_total", input.size());
                }
                // changes is always present, possibly empty, while changes_total appears only when
                // the input had a changes array.
                compactData.add("changes", changes);
            }
            case "blocks_changed" -> {
                copy(compactData, data, "source", "center", "radius", "total",
                        "placed_count", "broken_count", "changed_count", "truncated");
                // Each of the three lists is sampled to its first 4 entries, and the _sample key
                // is added even when the input list is missing.
                for (String key : new String[]{"placed", "broken", "changed"}) {
                    JsonArray sample = new JsonArray();
                    if (data.has(key) && data.get(key).isJsonArray()) {
                        JsonArray input = data.getAsJsonArray(key);
                        for (int i = 0; i < Math.min(4, input.size()); i++) {
                            JsonObject value = input.get(i).getAsJsonObject();
                            JsonObject compactValue = new JsonObject();
                            copy(compactValue, value, "position", "before", "after");
                            sample.add(compactValue);
                        }
                    }
                    compactData.add(key + "_sample", sample);
                }
            }
            case "block_placed", "block_broken" -> copy(compactData, data,
                    "source", "dimension", "position", "before", "after", "by");
            case "agent_action" -> {
                copy(compactData, data, "tool", "status", "error");
                if (data.has("result") && data.get("result").isJsonObject()) {
                    JsonObject result = data.getAsJsonObject("result");
                    JsonObject compactResult = new JsonObject();
                    copy(compactResult, result, "task_id", "kind", "status", "message");
                    compactData.add("result", compactResult);
                }
            }
            // Types without a case, task_status_changed among them, get the whole data through
            // PersistentMemory.sanitize instead of a key list.
            default -> compactData = PersistentMemory.sanitize(data).getAsJsonObject();
        }
        summary.add("data", compactData);
        return summary;
    }

    /**
     * Values are deep-copied so the summary shares no objects with the stored event.
     */
    private static void copy(JsonObject target, JsonObject source, String... keys) {
        for (String key : keys) {
            if (source.has(key)) {
                target.add(key, source.get(key).deepCopy());
            }
        }
    }

    /**
     * Holds the live event so folds update the journal entry directly; type lets removePending
     * drop records by type.
     */
    private static final class DuplicateRecord {
        private final String type;
        private final JsonObject event;
        private long lastSeen;
        private int occurrences = 1;

        private DuplicateRecord(String type, JsonObject event, long lastSeen) {
            this.type = type;
            this.event = event;
            this.lastSeen = lastSeen;
        }
    }
}
