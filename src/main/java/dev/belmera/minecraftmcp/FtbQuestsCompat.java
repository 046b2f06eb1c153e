/*
 * Reads FTB Quests client state through reflection, by class and method name, and turns it into
 * Gson JSON. It covers mod status, chapter groups and tabs, the quests in a chapter, one quest's
 * full detail, and opening the quest book. Each public entry point except status first calls
 * requireFile, then fetches the player data, which may be null. Objects are serialized in layers:
 * ref, then base, then questSummary, task or reward. Ids are written as 16-digit uppercase hex and
 * read back by parseId. Reflective results go through small coercion helpers, so a null or wrongly
 * typed value becomes "", false or 0.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

public final class FtbQuestsCompat {
    /**
     * The existence of CLIENT is the test for whether the mod is installed, and both names are
     * targets for static reflective calls.
     */
    private static final String CLIENT = "dev.ftb.mods.ftbquests.client.FTBQuestsClient";
    private static final String CLIENT_FILE = "dev.ftb.mods.ftbquests.client.ClientQuestFile";

    private FtbQuestsCompat() {}

    public static JsonObject status() {
        boolean installed = ReflectionUtil.classExists(CLIENT);
        // The && chain means isClientDataLoaded is only called when the class exists, and player
        // data is only fetched once loaded is true.
        boolean loaded = installed && Boolean.TRUE.equals(ReflectionUtil.invokeStatic(CLIENT, "isClientDataLoaded"));
        return JsonUtil.object(
                "installed", installed,
                "client_data_loaded", loaded,
                "player_data_available", loaded && teamData() != null
        );
    }

    /**
     * Works in two passes. The group pass collects the visible chapter ids into seenChapters, and
     * the tab pass over every chapter uses that set to set listed_in_group.
     */
    public static JsonObject chapters(boolean includeHidden) {
        Object file = requireFile();
        Object data = teamData();
        JsonArray groups = new JsonArray();
        JsonArray tabs = new JsonArray();
        Set<Long> seenChapters = new LinkedHashSet<>();
        for (Object group : ReflectionUtil.list(ReflectionUtil.invoke(file, "getChapterGroups"))) {
            JsonObject groupJson = base(group, data);
            groupJson.addProperty("collapsed", bool(ReflectionUtil.tryInvoke(group, "isGuiCollapsed")));
            JsonArray chapterIds = new JsonArray();
            for (Object chapter : ReflectionUtil.list(ReflectionUtil.invoke(group, "getChapters"))) {
                // When includeHidden is false, a hidden chapter is left out of its group's ids,
                // and the same test drops it from tabs.
                if (!includeHidden && !visible(chapter, data)) continue;
                chapterIds.add(id(chapter));
                seenChapters.add(longId(chapter));
            }
            groupJson.add("chapter_ids", chapterIds);
            groups.add(groupJson);
        }
        for (Object chapter : ReflectionUtil.list(ReflectionUtil.invoke(file, "getAllChapters"))) {
            if (!includeHidden && !visible(chapter, data)) continue;
            JsonObject value = base(chapter, data);
            Object group = ReflectionUtil.tryInvoke(chapter, "getGroup");
            if (group != null) value.addProperty("group_id", id(group));
            value.addProperty("filename", string(ReflectionUtil.tryInvoke(chapter, "getFilename")));
            // The chapter is passed as the argument, so the quest file answers whether this
            // particular tab is selected.
            value.addProperty("selected", bool(ReflectionUtil.tryInvoke(file, "isChapterSelected", chapter)));
            value.addProperty("quest_count", ReflectionUtil.list(ReflectionUtil.invoke(chapter, "getQuests")).size());
            value.addProperty("link_count", ReflectionUtil.list(ReflectionUtil.invoke(chapter, "getQuestLinks")).size());
            value.addProperty("image_count", ReflectionUtil.list(ReflectionUtil.invoke(chapter, "getImages")).size());
            // This is false for a chapter that no group listed after filtering, for example a
            // chapter with no group.
            value.addProperty("listed_in_group", seenChapters.contains(longId(chapter)));
            tabs.add(value);
        }
        return JsonUtil.object("groups", groups, "tabs", tabs, "tab_count", tabs.size());
    }

    public static JsonObject quests(String chapterId, boolean includeHidden, int limit) {
        Object file = requireFile();
        Object data = teamData();
        Object chapter = ReflectionUtil.invoke(file, "getChapter", parseId(chapterId));
        if (chapter == null) throw new IllegalArgumentException("Unknown FTB Quests chapter: " + chapterId);
        // Clamps the limit to the range 1..4096. For example, 0 or -5 becomes 1, and 10000 becomes
        // 4096.
        int safeLimit = Math.max(1, Math.min(4096, limit));
        JsonArray quests = new JsonArray();
        for (Object quest : ReflectionUtil.list(ReflectionUtil.invoke(chapter, "getQuests"))) {
            if (!includeHidden && !visible(quest, data)) continue;
            quests.add(questSummary(quest, data));
            // The check comes after the add, so at most safeLimit quests are returned. Skipped
            // hidden quests do not count toward the limit.
            if (quests.size() >= safeLimit) break;
        }
        return JsonUtil.object("chapter", base(chapter, data), "returned", quests.size(), "quests", quests);
    }

    /**
     * Has no visibility filter. Any existing id is returned, with description lines flattened to
     * plain text.
     */
    public static JsonObject quest(String questId) {
        Object file = requireFile();
        Object data = teamData();
        Object quest = ReflectionUtil.invoke(file, "getQuest", parseId(questId));
        if (quest == null) throw new IllegalArgumentException("Unknown FTB Quests quest: " + questId);
        JsonObject result = questSummary(quest, data);
        JsonArray description = new JsonArray();
        for (Object line : ReflectionUtil.list(ReflectionUtil.invoke(quest, "getDescription"))) {
            description.add(component(line));
        }
        result.add("description", description);
        JsonArray tasks = new JsonArray();
        for (Object task : ReflectionUtil.list(ReflectionUtil.invoke(quest, "getTasksAsList"))) {
            tasks.add(task(task, data));
        }
        result.add("tasks", tasks);
        JsonArray rewards = new JsonArray();
        for (Object reward : ReflectionUtil.list(ReflectionUtil.invoke(quest, "getRewards"))) {
            rewards.add(reward(reward, data));
        }
        result.add("rewards", rewards);
        return result;
    }

    /**
     * A null or blank id opens the book itself. Otherwise a bad id throws IllegalArgumentException
     * before anything is opened. requireFile runs first in both cases, so an unloaded mod fails
     * with IllegalStateException.
     */
    public static JsonObject open(String objectId) {
        requireFile();
        if (objectId == null || objectId.isBlank()) {
            ReflectionUtil.invokeStatic(CLIENT, "openGui");
            return JsonUtil.object("opened", true, "target", "quest_book");
        }
        long id = parseId(objectId);
        ReflectionUtil.invokeStatic(CLIENT_FILE, "openBookToQuestObject", id);
        // Echoes the normalized id, so "0x1a" is reported as "000000000000001A".
        return JsonUtil.object("opened", true, "target", code(id));
    }

    /**
     * data may be null. It is passed straight through as an argument, so the dependency and start
     * flags depend on how the reflective calls handle it.
     */
    private static JsonObject questSummary(Object quest, Object data) {
        JsonObject value = base(quest, data);
        Object chapter = ReflectionUtil.tryInvoke(quest, "getChapter");
        if (chapter != null) value.addProperty("chapter_id", id(chapter));
        value.addProperty("x", number(ReflectionUtil.tryInvoke(quest, "getX")));
        value.addProperty("y", number(ReflectionUtil.tryInvoke(quest, "getY")));
        value.addProperty("size", number(ReflectionUtil.tryInvoke(quest, "getSize")));
        value.addProperty("shape", string(ReflectionUtil.tryInvoke(quest, "getShape")));
        value.addProperty("optional", bool(ReflectionUtil.tryInvoke(quest, "isOptional")));
        value.addProperty("repeatable", bool(ReflectionUtil.tryInvoke(quest, "canBeRepeated")));
        value.addProperty("dependencies_complete", bool(ReflectionUtil.tryInvoke(quest, "areDependenciesComplete", data)));
        value.addProperty("dependencies_visible", bool(ReflectionUtil.tryInvoke(quest, "areDependenciesVisible", data)));
        value.addProperty("can_start_tasks", bool(ReflectionUtil.tryInvoke(data, "canStartTasks", quest)));
        JsonArray dependencies = new JsonArray();
        for (Object dependency : ReflectionUtil.list(ReflectionUtil.invoke(quest, "streamDependencies"))) {
            dependencies.add(ref(dependency, data));
        }
        value.add("dependencies", dependencies);
        JsonArray dependants = new JsonArray();
        for (Object dependant : ReflectionUtil.list(ReflectionUtil.invoke(quest, "getDependants"))) {
            dependants.add(ref(dependant, data));
        }
        value.add("dependants", dependants);
        // The task and reward lists are fetched again just for counting; quest() fetches them a
        // third time to serialize them.
        value.addProperty("task_count", ReflectionUtil.list(ReflectionUtil.invoke(quest, "getTasksAsList")).size());
        value.addProperty("reward_count", ReflectionUtil.list(ReflectionUtil.invoke(quest, "getRewards")).size());
        return value;
    }

    private static JsonObject task(Object task, Object data) {
        JsonObject value = base(task, data);
        value.addProperty("task_type", string(ReflectionUtil.invoke(task, "getType")));
        // Progress comes from the player data and the maximum from the task. Progress is then
        // passed back into formatProgress, so the text matches the number reported.
        long progress = longNumber(ReflectionUtil.tryInvoke(data, "getProgress", task));
        long max = longNumber(ReflectionUtil.tryInvoke(task, "getMaxProgress"));
        value.addProperty("progress", progress);
        value.addProperty("max_progress", max);
        value.addProperty("progress_text", string(ReflectionUtil.tryInvoke(task, "formatProgress", data, progress)));
        value.addProperty("consumes_resources", bool(ReflectionUtil.tryInvoke(task, "consumesResources")));
        Object stack = ReflectionUtil.tryInvoke(task, "getItemStack");
        if (stack instanceof ItemStack itemStack) value.add("item", MinecraftSnapshot.itemStack(itemStack));
        Object fluid = ReflectionUtil.tryInvoke(task, "getFluid");
        if (fluid instanceof Fluid minecraftFluid) {
            // The fluid is stored as its registry key, not serialized in full.
            value.addProperty("fluid_id", BuiltInRegistries.FLUID.getKey(minecraftFluid).toString());
        }
        return value;
    }

    /**
     * Builds on ref rather than base, so rewards carry no parent_id, visible or progress fields.
     */
    private static JsonObject reward(Object reward, Object data) {
        JsonObject value = ref(reward, data);
        value.addProperty("reward_type", string(ReflectionUtil.invoke(reward, "getType")));
        Object player = ReflectionUtil.invokeStatic(CLIENT, "getClientPlayer");
        Object uuid = ReflectionUtil.tryInvoke(player, "getUUID");
        // claimed is only added when the client player yields a UUID; otherwise the key is absent
        // rather than false.
        if (uuid instanceof UUID id) {
            value.addProperty("claimed", bool(ReflectionUtil.tryInvoke(data, "isRewardClaimed", id, reward)));
        }
        Object stack = ReflectionUtil.tryInvoke(reward, "getItem");
        if (stack instanceof ItemStack itemStack) value.add("item", MinecraftSnapshot.itemStack(itemStack));
        return value;
    }

    private static JsonObject base(Object object, Object data) {
        JsonObject value = ref(object, data);
        value.addProperty("parent_id", code(longNumber(ReflectionUtil.tryInvoke(object, "getParentID"))));
        value.addProperty("visible", visible(object, data));
        // Without player data, started, completed and relative_progress are omitted entirely, not
        // set to false or 0.
        if (data != null && ReflectionUtil.classExists("dev.ftb.mods.ftbquests.quest.QuestObject")) {
            value.addProperty("started", bool(ReflectionUtil.tryInvoke(data, "isStarted", object)));
            value.addProperty("completed", bool(ReflectionUtil.tryInvoke(data, "isCompleted", object)));
            value.addProperty("relative_progress", longNumber(ReflectionUtil.tryInvoke(data, "getRelativeProgress", object)));
        }
        return value;
    }

    private static JsonObject ref(Object object, Object data) {
        return JsonUtil.object(
                "id", id(object),
                "title", component(ReflectionUtil.tryInvoke(object, "getTitle")),
                "object_type", string(ReflectionUtil.tryInvoke(object, "getObjectType")),
                "class", object.getClass().getName()
        );
    }

    /**
     * The checks run in order: installed, then loaded, then file present. Each failure throws
     * IllegalStateException with its own message, so the caller learns which step failed.
     */
    private static Object requireFile() {
        if (!ReflectionUtil.classExists(CLIENT)) throw new IllegalStateException("FTB Quests is not installed");
        if (!Boolean.TRUE.equals(ReflectionUtil.invokeStatic(CLIENT, "isClientDataLoaded"))) {
            throw new IllegalStateException("FTB Quests client data is not loaded");
        }
        Object file = ReflectionUtil.invokeStatic(CLIENT, "getClientQuestFile");
        if (file == null) throw new IllegalStateException("FTB Quests client quest file is unavailable");
        return file;
    }

    /**
     * Returns null when the mod is absent; every caller treats null as "no player data".
     */
    private static Object teamData() {
        if (!ReflectionUtil.classExists(CLIENT)) return null;
        return ReflectionUtil.invokeStatic(CLIENT, "getClientPlayerData");
    }

    // Without player data, or when visibility can't be queried, objects count as visible.
    private static boolean visible(Object object, Object data) {
        if (data == null) return true;
        Object visible = ReflectionUtil.tryInvoke(object, "isVisible", data);
        // A null answer counts as visible, but a non-null non-Boolean answer counts as hidden,
        // because bool returns false for it.
        return visible == null || bool(visible);
    }

    private static String id(Object object) {
        return code(longId(object));
    }

    private static long longId(Object object) {
        // A non-numeric id result becomes 0, which formats as sixteen zeros.
        return longNumber(ReflectionUtil.invoke(object, "getId"));
    }

    // Accepts unsigned hex ids, optionally prefixed with 0x and with dashes ignored.
    private static long parseId(String value) {
        // Dashes are removed before the prefix check. For example, "0x00ab-cd" becomes "00abcd",
        // which parses to 0xABCD. More than 16 significant hex digits overflow and are reported as
        // invalid.
        String normalized = value.trim().replace("-", "");
        if (normalized.startsWith("0x") || normalized.startsWith("0X")) {
            normalized = normalized.substring(2);
        }
        try {
            return Long.parseUnsignedLong(normalized, 16);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid FTB Quests hex id: " + value);
        }
    }

    private static String code(long value) {
        // Zero-pads to 16 uppercase digits and prints negative longs as their two's-complement
        // bits, so -1 becomes sixteen Fs. parseUnsignedLong turns that back into -1.
        return String.format("%016X", value);
    }

    private static String component(Object value) {
        // Text components are flattened to their plain string; anything else falls back to
        // toString, or "" for null.
        return value instanceof Component component ? component.getString() : string(value);
    }

    private static String string(Object value) {
        return value == null ? "" : value.toString();
    }

    private static boolean bool(Object value) {
        // Only a Boolean true yields true; null and every other type give false.
        return value instanceof Boolean booleanValue && booleanValue;
    }

    private static double number(Object value) {
        return value instanceof Number number ? number.doubleValue() : 0.0;
    }

    private static long longNumber(Object value) {
        // Whole-number coercion truncates fractions, for example 2.9 becomes 2, and a non-number
        // becomes 0.
        return value instanceof Number number ? number.longValue() : 0L;
    }
}
