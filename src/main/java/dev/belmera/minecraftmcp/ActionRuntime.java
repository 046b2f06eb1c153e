/*
 * Keeps a client-side registry of tasks, each returned as JSON: timed key holds, recipe-placement
 * checks, and records created already finished. tick advances a shared counter and settles running
 * tasks against it. It then presses the union of keys wanted by running control tasks through the
 * game's key mappings, releasing keys it held earlier that are no longer wanted. A recipe task
 * pairs a task record with a grid fingerprint taken before the request, and tick compares the live
 * grid to it until it changes, the container changes, the player leaves, or 20 ticks pass. History
 * is capped by dropping finished tasks with the oldest start tick first.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ActionRuntime {
    public enum ControlKey {
        FORWARD, BACK, LEFT, RIGHT, JUMP, SNEAK, SPRINT, ATTACK, USE;
    }

    public enum TaskStatus {
        RUNNING, COMPLETED, CANCELLED, FAILED;
    }

    /**
     * Counts calls to tick; every task's start and end ticks are measured against this counter
     * rather than wall-clock time.
     */
    private static final AtomicLong TICK = new AtomicLong();
    private static final Map<String, TaskRecord> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, RecipeCheck> RECIPE_CHECKS = new ConcurrentHashMap<>();
    /**
     * Caps both stored history and the listTasks limit; only non-running tasks are trimmed, so
     * many running tasks can push the map above it.
     */
    private static final int MAX_HISTORY = 256;
    /**
     * Keys this class last set down; applyKeys touches only these plus the newly desired ones, so
     * keys it never pressed are left alone.
     */
    private static final EnumSet<ControlKey> HELD_BY_MCP = EnumSet.noneOf(ControlKey.class);

    private ActionRuntime() {
    }

    public static long currentTick() {
        return TICK.get();
    }

    public static JsonObject startControl(EnumSet<ControlKey> keys, int durationTicks) {
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("At least one control key is required");
        }
        // Clamps the duration to 1..1200 ticks, e.g. 0 becomes 1 and 5000 becomes 1200; started at
        // tick 10 with duration 1, endTick is 11, so keys are pressed on tick 11 and the task
        // completes on tick 12.
        int safeDuration = Math.max(1, Math.min(1200, durationTicks));
        long nowTick = TICK.get();
        TaskRecord task = new TaskRecord(
                UUID.randomUUID().toString(),
                "control",
                TaskStatus.RUNNING,
                Instant.now().toString(),
                null,
                nowTick,
                nowTick + safeDuration,
                EnumSet.copyOf(keys),
                "Holding " + keys + " for " + safeDuration + " ticks");
        TASKS.put(task.id, task);
        trimHistory();
        return taskToJson(task);
    }

    /**
     * Records an instant result with equal start and end ticks and no keys; since it is not
     * RUNNING, tick never looks at it.
     */
    public static JsonObject completedTask(String kind, String message) {
        String now = Instant.now().toString();
        TaskRecord task = new TaskRecord(
                UUID.randomUUID().toString(),
                kind,
                TaskStatus.COMPLETED,
                now,
                now,
                TICK.get(),
                TICK.get(),
                EnumSet.noneOf(ControlKey.class),
                message);
        TASKS.put(task.id, task);
        trimHistory();
        return taskToJson(task);
    }

    /**
     * The caller takes beforeFingerprint before sending the request; the task stays RUNNING until
     * tick sees a different fingerprint in the same container or the 20-tick deadline passes.
     */
    public static JsonObject startRecipePlacement(int containerId, String recipeId, String beforeFingerprint) {
        long tick = TICK.get();
        TaskRecord task = new TaskRecord(
                UUID.randomUUID().toString(),
                "place_recipe",
                TaskStatus.RUNNING,
                Instant.now().toString(),
                null,
                tick,
                tick + 20L,
                EnumSet.noneOf(ControlKey.class),
                "Recipe placement request sent; waiting for a synchronized crafting-grid change");
        TASKS.put(task.id, task);
        // Keyed by the task id so tick, cancel and cancelAll can find and drop the check together
        // with the task.
        RECIPE_CHECKS.put(task.id, new RecipeCheck(containerId, recipeId, beforeFingerprint));
        trimHistory();
        return taskToJson(task);
    }

    // Describes the contents of every non-player-inventory slot so changes to the grid can be detected.
    public static String craftingGridFingerprint(AbstractContainerMenu menu, Inventory playerInventory) {
        StringBuilder value = new StringBuilder();
        for (int index = 0; index < menu.slots.size(); index++) {
            Slot slot = menu.slots.get(index);
            // Player-inventory slots are skipped, so moving items within the player's own
            // inventory leaves the fingerprint unchanged.
            if (slot.container == playerInventory) {
                continue;
            }
            ItemStack stack = slot.getItem();
            // Each slot writes its index, then for a non-empty stack the item id, count and
            // component hash, then ';'; an empty slot 2 gives "2=;" and three sticks in slot 1
            // give "1=minecraft:stickx3#<hash>;".
            value.append(index).append('=');
            if (!stack.isEmpty()) {
                value.append(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                        .append('x').append(stack.getCount())
                        .append('#').append(stack.getComponents().hashCode());
            }
            value.append(';');
        }
        return value.toString();
    }

    public static JsonObject failedTask(String kind, String message) {
        String now = Instant.now().toString();
        TaskRecord task = new TaskRecord(
                UUID.randomUUID().toString(),
                kind,
                TaskStatus.FAILED,
                now,
                now,
                TICK.get(),
                TICK.get(),
                EnumSet.noneOf(ControlKey.class),
                message);
        TASKS.put(task.id, task);
        trimHistory();
        return taskToJson(task);
    }

    public static JsonObject getTask(String id) {
        TaskRecord task = TASKS.get(id);
        if (task == null) {
            throw new IllegalArgumentException("Unknown task_id: " + id);
        }
        return taskToJson(task);
    }

    /**
     * Only RUNNING tasks change; a finished task is returned as it is, so cancelling twice has no
     * further effect, and a cancelled control task stops adding keys on the next tick, which
     * releases them.
     */
    public static JsonObject cancel(String id) {
        TaskRecord task = TASKS.get(id);
        if (task == null) {
            throw new IllegalArgumentException("Unknown task_id: " + id);
        }
        if (task.status == TaskStatus.RUNNING) {
            task.status = TaskStatus.CANCELLED;
            task.finishedAt = Instant.now().toString();
            task.message = "Cancelled by MCP client";
            RECIPE_CHECKS.remove(task.id);
        }
        return taskToJson(task);
    }

    /**
     * The count covers only tasks moved out of RUNNING in this call.
     */
    public static JsonObject cancelAll() {
        int cancelled = 0;
        for (TaskRecord task : TASKS.values()) {
            if (task.status == TaskStatus.RUNNING) {
                task.status = TaskStatus.CANCELLED;
                task.finishedAt = Instant.now().toString();
                task.message = "Cancelled by MCP client";
                RECIPE_CHECKS.remove(task.id);
                cancelled++;
            }
        }
        return JsonUtil.object("cancelled", cancelled);
    }

    public static JsonObject listTasks(int limit, boolean includeFinished) {
        // Clamps the limit to 1..256, and it counts only tasks that pass the includeFinished
        // filter.
        int safeLimit = Math.max(1, Math.min(MAX_HISTORY, limit));
        List<TaskRecord> tasks = new ArrayList<>(TASKS.values());
        // Newest start tick first, so the limit keeps the most recently started tasks.
        tasks.sort(Comparator.comparingLong((TaskRecord task) -> task.startTick).reversed());
        JsonArray values = new JsonArray();
        for (TaskRecord task : tasks) {
            if (!includeFinished && task.status != TaskStatus.RUNNING) {
                continue;
            }
            values.add(taskToJson(task));
            if (values.size() >= safeLimit) {
                break;
            }
        }
        return JsonUtil.object("tasks", values, "tick", TICK.get());
    }

    public static void tick(Minecraft minecraft) {
        // Incremented before any check, so a task started between ticks is first compared against
        // its start tick plus one.
        long tick = TICK.incrementAndGet();
        EnumSet<ControlKey> desired = EnumSet.noneOf(ControlKey.class);
        for (TaskRecord task : TASKS.values()) {
            if (task.status != TaskStatus.RUNNING) {
                continue;
            }
            // A stored check marks a recipe-placement task; these never add keys to desired.
            RecipeCheck recipeCheck = RECIPE_CHECKS.get(task.id);
            if (recipeCheck != null) {
                if (minecraft.player == null) {
                    failRecipeTask(task, "Player left the world before recipe placement was confirmed");
                    continue;
                }
                if (minecraft.player.containerMenu.containerId != recipeCheck.containerId) {
                    failRecipeTask(task, "Container changed before recipe placement was confirmed");
                    continue;
                }
                String current = craftingGridFingerprint(minecraft.player.containerMenu, minecraft.player.getInventory());
                // Any difference in the fingerprint counts as confirmation; which slots changed,
                // or how, is not checked.
                if (!current.equals(recipeCheck.beforeFingerprint)) {
                    task.status = TaskStatus.COMPLETED;
                    task.finishedAt = Instant.now().toString();
                    task.message = "Confirmed crafting-grid change for recipe " + recipeCheck.recipeId;
                    RECIPE_CHECKS.remove(task.id);
                    EventJournal.publish("task_status_changed", taskToJson(task));
                    continue;
                }
                // With endTick at start plus 20 and a strict comparison, the grid can stay
                // unchanged through 20 checks before the 21st call fails the task.
                if (tick > task.endTick) {
                    failRecipeTask(task, "Recipe request was not confirmed: crafting grid stayed unchanged for 20 ticks");
                }
                continue;
            }
            // Control tasks finish here without publishing a journal event, unlike recipe tasks.
            if (tick > task.endTick) {
                task.status = TaskStatus.COMPLETED;
                task.finishedAt = Instant.now().toString();
                task.message = "Control duration elapsed";
            } else {
                desired.addAll(task.keys);
            }
        }
        // With no player or level, every key is released, yet control tasks stay RUNNING until
        // their end tick passes.
        if (minecraft.player == null || minecraft.level == null) {
            desired.clear();
        }
        // Called on every tick, so the key state is reasserted each time, even after something
        // else changes it.
        applyKeys(minecraft, desired);
    }

    private static void failRecipeTask(TaskRecord task, String message) {
        task.status = TaskStatus.FAILED;
        task.finishedAt = Instant.now().toString();
        task.message = message;
        RECIPE_CHECKS.remove(task.id);
        // Publishes the status change so listeners learn of the failure without polling getTask.
        EventJournal.publish("task_status_changed", taskToJson(task));
    }

    private record RecipeCheck(int containerId, String recipeId, String beforeFingerprint) {
    }

    /**
     * Releases only the keys this class holds; running control tasks are not cancelled, so the
     * next tick presses their keys again.
     */
    public static void releaseAll(Minecraft minecraft) {
        applyKeys(minecraft, EnumSet.noneOf(ControlKey.class));
    }

    private static void applyKeys(Minecraft minecraft, EnumSet<ControlKey> desired) {
        // Taking the union of previously held and desired keys lets one pass release stale keys
        // and press new ones.
        EnumSet<ControlKey> touched = EnumSet.copyOf(HELD_BY_MCP);
        touched.addAll(desired);
        for (ControlKey key : touched) {
            keyMapping(minecraft, key).setDown(desired.contains(key));
        }
        HELD_BY_MCP.clear();
        HELD_BY_MCP.addAll(desired);
    }

    private static KeyMapping keyMapping(Minecraft minecraft, ControlKey key) {
        return switch (key) {
            case FORWARD -> minecraft.options.keyUp;
            case BACK -> minecraft.options.keyDown;
            case LEFT -> minecraft.options.keyLeft;
            case RIGHT -> minecraft.options.keyRight;
            case JUMP -> minecraft.options.keyJump;
            case SNEAK -> minecraft.options.keyShift;
            case SPRINT -> minecraft.options.keySprint;
            case ATTACK -> minecraft.options.keyAttack;
            case USE -> minecraft.options.keyUse;
        };
    }

    /**
     * Enum names are lower-cased, e.g. RUNNING becomes "running" and SNEAK becomes "sneak";
     * finished_at stays null while a task runs.
     */
    private static JsonObject taskToJson(TaskRecord task) {
        JsonArray keys = new JsonArray();
        task.keys.forEach(key -> keys.add(key.name().toLowerCase(Locale.ROOT)));
        return JsonUtil.object(
                "task_id", task.id,
                "kind", task.kind,
                "status", task.status.name().toLowerCase(Locale.ROOT),
                "created_at", task.createdAt,
                "finished_at", task.finishedAt,
                "start_tick", task.startTick,
                "end_tick", task.endTick,
                "keys", keys,
                "message", task.message);
    }

    /**
     * Removes only as many finished tasks as the map exceeds the cap, oldest start tick first;
     * with 260 tasks of which 10 are finished, the 4 earliest finished ones go, and if all are
     * running none are removed.
     */
    private static void trimHistory() {
        if (TASKS.size() <= MAX_HISTORY) {
            return;
        }
        TASKS.values().stream()
                .filter(task -> task.status != TaskStatus.RUNNING)
                .sorted(Comparator.comparingLong(task -> task.startTick))
                .limit(Math.max(0, TASKS.size() - MAX_HISTORY))
                .map(task -> task.id)
                .forEach(TASKS::remove);
    }

    /**
     * status, finishedAt and message are volatile because tick, cancel and cancelAll change them
     * after creation; the other fields are fixed when the task is created.
     */
    private static final class TaskRecord {
        private final String id;
        private final String kind;
        private volatile TaskStatus status;
        private final String createdAt;
        private volatile String finishedAt;
        private final long startTick;
        private final long endTick;
        private final EnumSet<ControlKey> keys;
        private volatile String message;

        private TaskRecord(String id, String kind, TaskStatus status, String createdAt, String finishedAt,
                           long startTick, long endTick, EnumSet<ControlKey> keys, String message) {
            this.id = id;
            this.kind = kind;
            this.status = status;
            this.createdAt = createdAt;
            this.finishedAt = finishedAt;
            this.startTick = startTick;
            this.endTick = endTick;
            this.keys = keys;
            this.message = message;
        }
    }
}
