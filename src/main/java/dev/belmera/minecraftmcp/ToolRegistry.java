/*
 * Builds a catalogue of named tools, each pairing a description and a JSON Schema for its
 * arguments with a handler that reads game state, drives the client or delegates to helper
 * classes. The constructor fills the catalogue once, and afterwards it is only read. listTools
 * publishes every entry in registration order, adding hint annotations derived from two name
 * lists. call looks a tool up by name, swaps null arguments for an empty object, runs the handler
 * through ClientExecutor.call and records each state-changing call, whether it succeeded or
 * failed, in the event journal. Schema bounds are only advertised, so handlers must check any
 * range they rely on.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.phys.Vec3;

public final class ToolRegistry {
    /**
     * One catalogue entry. The name is stored both here and as the map key, because listTools
     * reads it from the record.
     */
    private record Tool(String name, String description, JsonObject inputSchema, ToolHandler handler) {}

    /**
     * Unlike java.util.function.Function, this handler may throw checked exceptions, and call
     * rethrows them unchanged to its caller.
     */
    @FunctionalInterface
    private interface ToolHandler {
        JsonElement call(JsonObject arguments) throws Exception;
    }

    /**
     * Insertion order is kept, so the listing order matches the register calls below. Registering
     * a name a second time replaces the handler but keeps the first position.
     */
    private final Map<String, Tool> tools = new LinkedHashMap<>();

    /**
     * Each schema is built once here. The handler lambdas run only later, when call dispatches to
     * them.
     */
    public ToolRegistry() {
        register("minecraft_status", "Check whether Minecraft is running in a world and whether optional integrations are present.", emptySchema(),
                args -> MinecraftSnapshot.status());
        register("minecraft_player_state", "Read player position, rotation, health, hunger, velocity, dimension and movement state.", emptySchema(),
                args -> MinecraftSnapshot.playerState());
        register("minecraft_inventory", "Read all non-empty player inventory slots and the selected hotbar slot.", emptySchema(),
                args -> MinecraftSnapshot.inventory());
        register("minecraft_crosshair_target", "Inspect the block or entity currently under the crosshair.", emptySchema(),
                args -> MinecraftSnapshot.crosshairTarget());
        register("minecraft_menu", "Inspect the currently open container menu, every menu slot, and the carried cursor stack.", emptySchema(),
                args -> MinecraftSnapshot.menu());
        // The defaults passed to JsonUtil repeat the schema defaults, so an omitted argument gets
        // the advertised value. The registry does not enforce minimum or maximum here; the numbers
        // go straight to scanBlocks.
        register("minecraft_scan_blocks", "Scan loaded client chunks around the player for blocks. Filter by exact block id or block tag.",
                objectSchema(prop("radius", integerSchema("Scan radius in blocks", 1, 64, 12)),
                        prop("limit", integerSchema("Maximum results", 1, 4096, 256)),
                        prop("block_id", stringSchema("Optional exact id, e.g. minecraft:diamond_ore")),
                        prop("tag", stringSchema("Optional tag, e.g. #minecraft:logs")),
                        prop("include_properties", booleanSchema("Include blockstate properties", false))),
                args -> MinecraftSnapshot.scanBlocks(JsonUtil.integer(args, "radius", 12), JsonUtil.integer(args, "limit", 256),
                        JsonUtil.string(args, "block_id", ""), JsonUtil.string(args, "tag", ""), JsonUtil.bool(args, "include_properties", false)));
        // integerSchema with three nulls yields only type and description. The coordinates are
        // required, and requiredInt throws "Missing argument: x" when one is absent.
        register("minecraft_inspect_block",
                "Inspect a loaded block, blockstate properties, fluid, block entity NBT, and synchronized container contents.",
                objectSchemaRequired(List.of("x", "y", "z"), prop("x", integerSchema("World X", null, null, null)),
                        prop("y", integerSchema("World Y", null, null, null)), prop("z", integerSchema("World Z", null, null, null))),
                args -> MinecraftSnapshot.inspectBlock(requiredInt(args, "x"), requiredInt(args, "y"), requiredInt(args, "z")));
        // radius is read as a decimal and limit as an integer, which matches the number and
        // integer schema types.
        register("minecraft_nearby_entities", "List loaded entities around the player, including item stacks and living health where available.",
                objectSchema(prop("radius", numberSchema("Radius in blocks", 1.0, 128.0, 16.0)), prop("limit", integerSchema("Maximum results", 1, 4096, 128))),
                args -> MinecraftSnapshot.nearbyEntities(JsonUtil.decimal(args, "radius", 16.0), JsonUtil.integer(args, "limit", 128)));
        // registry is required. requiredString also accepts a number or boolean primitive and
        // passes it on as text.
        register("minecraft_search_registry", "Search loaded block, item, entity or fluid registry ids, including modded content.",
                objectSchemaRequired(List.of("registry"), prop("registry", enumSchema("Registry to search", "blocks", "items", "entities", "fluids")),
                        prop("query", stringSchema("Substring to match")), prop("namespace", stringSchema("Optional namespace, e.g. minecraft or create")),
                        prop("limit", integerSchema("Maximum ids", 1, 4096, 256))),
                args -> MinecraftSnapshot.searchRegistry(requiredString(args, "registry"), JsonUtil.string(args, "query", ""),
                        JsonUtil.string(args, "namespace", ""), JsonUtil.integer(args, "limit", 256)));
        register("minecraft_recipes_for", "Find client-synchronized recipes that produce an item and expand ingredient alternatives.",
                objectSchemaRequired(List.of("item_id"), prop("item_id", stringSchema("Result item id, e.g. minecraft:crafting_table")),
                        prop("limit", integerSchema("Maximum recipes", 1, 512, 64))),
                args -> MinecraftSnapshot.recipesFor(requiredString(args, "item_id"), JsonUtil.integer(args, "limit", 64)));

        // No property is required because either a full x/y/z target or a yaw and/or pitch is
        // enough. lookAt checks this choice at run time.
        register("minecraft_look_at", "Rotate the player toward a world coordinate, or set yaw and pitch directly.", objectSchema(
                prop("x", numberSchema("Target world X", null, null, null)),
                prop("y", numberSchema("Target world Y", null, null, null)),
                prop("z", numberSchema("Target world Z", null, null, null)),
                prop("yaw", numberSchema("Direct yaw", -360.0, 360.0, null)),
                prop("pitch", numberSchema("Direct pitch", -90.0, 90.0, null))), this::lookAt);
        // Built by hand because no helper makes array schemas. minItems 1 and uniqueItems are
        // advertised, but the handler below neither checks nor relies on them.
        JsonObject keysSchema = JsonUtil.object("type", "array", "description", "Keys to hold", "items",
                enumSchema("Control key", "forward", "back", "left", "right", "jump", "sneak", "sprint", "attack", "use"), "minItems", 1, "uniqueItems", true);
        register("minecraft_control", "Hold movement or action keys for a bounded number of client ticks. Returns a task_id.",
                objectSchemaRequired(List.of("keys"), prop("keys", keysSchema),
                        prop("duration_ticks", integerSchema("Duration; 20 ticks is about one second", 1, 1200, 20))),
                args -> {
                    // Rejects a missing or non-array keys value before any key is parsed, so no
                    // controls start on bad input.
                    JsonArray keys = requiredArray(args, "keys");
                    EnumSet<ActionRuntime.ControlKey> set = EnumSet.noneOf(ActionRuntime.ControlKey.class);
                    // Lower-case names map to constants by upper-casing, so "jump" becomes JUMP.
                    // Locale.ROOT keeps the mapping the same in every default locale. An unknown
                    // name makes valueOf throw IllegalArgumentException, and a repeated name is
                    // absorbed by the EnumSet.
                    keys.forEach(element -> set.add(ActionRuntime.ControlKey.valueOf(element.getAsString().toUpperCase(Locale.ROOT))));
                    // duration_ticks goes through without a range check, so the 1–1200 bound in
                    // the schema is not enforced at this point.
                    return ActionRuntime.startControl(set, JsonUtil.integer(args, "duration_ticks", 20));
                });
        register("minecraft_select_hotbar", "Select a hotbar slot from 0 through 8.",
                objectSchemaRequired(List.of("slot"), prop("slot", integerSchema("Hotbar slot", 0, 8, null))), args -> {
                    Minecraft client = requireMinecraft();
                    int slot = requiredInt(args, "slot");
                    // This check is needed because the schema range is only advertised. A value
                    // such as 9 would otherwise reach the inventory field and the packet.
                    if (slot < 0 || slot > 8) {
                        throw new IllegalArgumentException("slot must be between 0 and 8");
                    }
                    // Changing only the local field would leave the server holding the old slot.
                    // The packet on the next line sends the new index so both sides agree.
                    client.player.getInventory().selected = slot;
                    client.player.connection.send(new ServerboundSetCarriedItemPacket(slot));
                    return ActionRuntime.completedTask("select_hotbar", "Selected and synchronized hotbar slot " + slot);
                });
        register("minecraft_open_inventory", "Open the player's inventory screen, closing another container menu first if necessary.", emptySchema(), args -> {
            Minecraft client = requireMinecraft();
            // When a container screen is open, it is closed first, so the inventory screen
            // replaces it and does not open over an open container menu.
            if (client.player.containerMenu != client.player.inventoryMenu) {
                client.player.closeContainer();
            }
            client.setScreen(new InventoryScreen(client.player));
            return ActionRuntime.completedTask("open_inventory", "Opened player inventory");
        });

        register("minecraft_gui_screen", "Inspect the current in-game GUI screen, dimensions and supported GUI model types.", emptySchema(), args -> GuiAutomation.inspect());
        register("minecraft_gui_widgets", "Iterate vanilla and FTB Library GUI widgets recursively. Returns stable paths, bounds and center click coordinates.",
                objectSchema(prop("kind", enumSchema("Widget filter", "all", "buttons", "panels")), prop("max_depth", integerSchema("Maximum widget-tree depth", 0, 32, 12)),
                        prop("limit", integerSchema("Maximum widgets", 1, 4096, 512))),
                args -> GuiAutomation.widgets(JsonUtil.string(args, "kind", "all"), JsonUtil.integer(args, "max_depth", 12), JsonUtil.integer(args, "limit", 512)));
        register("minecraft_gui_slots", "Iterate slots in the current vanilla container screen with menu indices, item data and GUI click coordinates.",
                objectSchema(prop("include_empty", booleanSchema("Include empty slots", true))),
                args -> GuiAutomation.slots(JsonUtil.bool(args, "include_empty", true)));
        register("minecraft_gui_activate", "Activate a vanilla or FTB Library GUI widget by path, title or class without coordinates when a direct button API exists.",
                objectSchema(prop("path", stringSchema("Exact path returned by minecraft_gui_widgets")),
                        prop("title_contains", stringSchema("Case-insensitive title substring")),
                        prop("class_contains", stringSchema("Case-insensitive class-name substring")),
                        prop("occurrence", integerSchema("Zero-based match occurrence", 0, 4096, 0)),
                        prop("button", integerSchema("Button id: 0 left, 1 right, 2 middle", 0, 4, 0)),
                        prop("coordinate_fallback", booleanSchema("Fallback to the matched widget center if no direct action API exists", true))),
                args -> GuiAutomation.activate(JsonUtil.string(args, "path", ""), JsonUtil.string(args, "title_contains", ""),
                        JsonUtil.string(args, "class_contains", ""), JsonUtil.integer(args, "occurrence", 0),
                        JsonUtil.integer(args, "button", 0), JsonUtil.bool(args, "coordinate_fallback", true)));
        // x and y must be present. button and count default to 0 and 1, and their schema ranges
        // are not checked here.
        register("minecraft_gui_click", "Click inside the current Minecraft GUI using GUI-scaled coordinates. This does not move or click the operating-system cursor.",
                objectSchemaRequired(List.of("x", "y"), prop("x", numberSchema("GUI-scaled X coordinate", 0.0, null, null)),
                        prop("y", numberSchema("GUI-scaled Y coordinate", 0.0, null, null)),
                        prop("button", integerSchema("Mouse button: 0 left, 1 right, 2 middle", 0, 8, 0)),
                        prop("count", integerSchema("Click count", 1, 3, 1))),
                args -> GuiAutomation.click(requiredDouble(args, "x"), requiredDouble(args, "y"),
                        JsonUtil.integer(args, "button", 0), JsonUtil.integer(args, "count", 1)));
        // vertical is required while horizontal defaults to 0.0, so a plain vertical scroll needs
        // only x, y and vertical.
        register("minecraft_gui_scroll", "Scroll inside the current Minecraft GUI using GUI-scaled coordinates.",
                objectSchemaRequired(List.of("x", "y", "vertical"), prop("x", numberSchema("GUI-scaled X coordinate", 0.0, null, null)),
                        prop("y", numberSchema("GUI-scaled Y coordinate", 0.0, null, null)),
                        prop("horizontal", numberSchema("Horizontal scroll amount", null, null, 0.0)),
                        prop("vertical", numberSchema("Vertical scroll amount", null, null, null))),
                args -> GuiAutomation.scroll(requiredDouble(args, "x"), requiredDouble(args, "y"),
                        JsonUtil.decimal(args, "horizontal", 0.0), requiredDouble(args, "vertical")));
        // Only key is required. scan_code and modifiers default to 0, and character defaults to an
        // empty string.
        register("minecraft_gui_key", "Press and release a key on the current Minecraft GUI. Key names use values such as escape, enter, tab, a or f1.",
                objectSchemaRequired(List.of("key"), prop("key", stringSchema("Key name, e.g. escape, enter, tab, a, f1, or key.keyboard.escape")),
                        prop("scan_code", integerSchema("Platform scan code; normally 0", 0, null, 0)),
                        prop("modifiers", integerSchema("GLFW modifier bit mask", 0, null, 0)),
                        prop("character", stringSchema("Optional text character(s) to deliver after keyPressed"))),
                args -> GuiAutomation.key(requiredString(args, "key"), JsonUtil.integer(args, "scan_code", 0),
                        JsonUtil.integer(args, "modifiers", 0), JsonUtil.string(args, "character", "")));

        register("minecraft_ftbquests_status", "Check whether FTB Quests is installed and its client-synchronized quest/progress data is loaded.", emptySchema(),
                args -> FtbQuestsCompat.status());
        register("minecraft_ftbquests_chapters", "List FTB Quests chapter groups and chapter tabs with visibility, selection and progress state.",
                objectSchema(prop("include_hidden", booleanSchema("Include chapters hidden by progression", false))),
                args -> FtbQuestsCompat.chapters(JsonUtil.bool(args, "include_hidden", false)));
        // chapter_id is required and passed as text. Its format is handled by the receiving
        // method, not here.
        register("minecraft_ftbquests_quests", "List quests in an FTB Quests chapter, including positions, state, dependencies and dependants.",
                objectSchemaRequired(List.of("chapter_id"), prop("chapter_id", stringSchema("FTB Quests hexadecimal chapter id")),
                        prop("include_hidden", booleanSchema("Include quests hidden by progression", false)),
                        prop("limit", integerSchema("Maximum quests", 1, 4096, 512))),
                args -> FtbQuestsCompat.quests(requiredString(args, "chapter_id"), JsonUtil.bool(args, "include_hidden", false),
                        JsonUtil.integer(args, "limit", 512)));
        register("minecraft_ftbquests_quest", "Read one FTB Quest in detail: localized description, tasks, rewards, dependencies, dependants and player progress.",
                objectSchemaRequired(List.of("quest_id"), prop("quest_id", stringSchema("FTB Quests hexadecimal quest id"))),
                args -> FtbQuestsCompat.quest(requiredString(args, "quest_id")));
        register("minecraft_ftbquests_open", "Open the FTB Quests book, optionally focused on a chapter, quest, task or reward id.",
                objectSchema(prop("object_id", stringSchema("Optional FTB Quests hexadecimal object id"))),
                args -> FtbQuestsCompat.open(JsonUtil.string(args, "object_id", "")));
        // All three limits default as the schema states, and their bounds are passed on unchecked.
        register("minecraft_java_eval_safe",
                "Evaluate a bounded read-only Java member chain against live client roots. Supports public fields and zero-argument getters only.",
                objectSchemaRequired(List.of("expression"),
                        prop("expression", stringSchema("Example: screen.getTitle().getString() or player.getInventory().getSelected()")),
                        prop("max_depth", integerSchema("Maximum JSON serialization depth", 1, 12, 4)),
                        prop("max_elements", integerSchema("Maximum collection/map elements", 1, 1024, 128)),
                        prop("max_string_length", integerSchema("Maximum returned string length", 64, 65536, 4096))),
                args -> SafeJavaEval.evaluate(requiredString(args, "expression"), JsonUtil.integer(args, "max_depth", 4),
                        JsonUtil.integer(args, "max_elements", 128), JsonUtil.integer(args, "max_string_length", 4096)));
        // mode defaults to "expression" when omitted. The enum in the schema is not checked here.
        register("minecraft_java_eval",
                "Compile and execute unrestricted Java inside the live Minecraft JVM. Exceptions and compiler diagnostics are returned as JSON.",
                objectSchemaRequired(List.of("code"),
                        prop("code", stringSchema("Java expression, or a method body ending in return when mode=statements")),
                        prop("mode", enumSchema("Evaluation mode", "expression", "statements"))),
                args -> JavaEvalRuntime.evaluate(requiredString(args, "code"), JsonUtil.string(args, "mode", "expression")));
        // since_seq defaults to 0 and limit defaults to 256, both taken from the arguments without
        // range checks.
        register("minecraft_event_journal",
                "Read retained full observation events by sequence and limit without consuming them. Automatic pendingUpdates are compact, delivered once, then omitted from later tool responses; history remains available here and at GET /events.",
                objectSchema(prop("since_seq", integerSchema("Return events after this sequence", 0, null, 0)),
                        prop("limit", integerSchema("Maximum events", 1, 4096, 256))),
                args -> EventJournal.readSince(JsonUtil.integer(args, "since_seq", 0), JsonUtil.integer(args, "limit", 256)));
        // action defaults to "list". shouldJournalAction uses the same default, so a call without
        // action is not journaled.
        register("minecraft_event_settings",
                "List, enable or disable an event type. Changes are persisted to minecraft_mcp.json; disabling also removes pending events of that type.",
                objectSchema(prop("action", enumSchema("Configuration action", "list", "enable", "disable")),
                        prop("event_type", stringSchema("Event type for enable/disable, for example player_vitals_changed"))),
                args -> McpRuntime.configureEvent(JsonUtil.string(args, "action", "list"), JsonUtil.string(args, "event_type", "")));
        register("minecraft_memory_context",
                "Read the compact durable cross-chat handoff: recent user instructions, agent actions, world changes and latest observed state.",
                emptySchema(), args -> PersistentMemory.snapshot());
        // All text fields default to empty strings, and the action decides which of them matter.
        // As with event settings, only non-list actions are journaled.
        register("minecraft_notes",
                "Read or maintain durable notes about modpack mechanics, the world or general operating knowledge.",
                objectSchema(prop("action", enumSchema("Notes action", "list", "upsert", "delete")),
                        prop("id", stringSchema("Note id for update/delete; omit to create or upsert by category and title")),
                        prop("category", enumSchema("Note category", "general", "mechanic", "world")),
                        prop("title", stringSchema("Short note title")), prop("text", stringSchema("Durable note text")),
                        prop("limit", integerSchema("Maximum notes returned", 1, 64, 32))),
                args -> PersistentMemory.notes(JsonUtil.string(args, "action", "list"), JsonUtil.string(args, "id", ""),
                        JsonUtil.string(args, "category", ""), JsonUtil.string(args, "title", ""),
                        JsonUtil.string(args, "text", ""), JsonUtil.integer(args, "limit", 32)));
        register("minecraft_click_slot", "Click a slot in the currently open container menu. Use minecraft_menu first.", objectSchemaRequired(List.of("slot"),
                prop("slot", integerSchema("Menu slot index; -999 means outside", -999, 4096, null)),
                prop("button", integerSchema("Mouse/button value; usually 0 left or 1 right", 0, 8, 0)),
                prop("click_type", enumSchema("Vanilla click mode", "pickup", "quick_move", "swap", "clone", "throw", "quick_craft", "pickup_all"))), args -> {
            Minecraft client = requireMinecraft();
            // handleInventoryMouseClick is called on gameMode, so a null gameMode is reported here
            // as a plain error and never reaches that call.
            if (client.gameMode == null) {
                throw new IllegalStateException("No client game mode");
            }
            int slot = requiredInt(args, "slot");
            int button = JsonUtil.integer(args, "button", 0);
            // click_type uses the same upper-casing as the control keys, so "quick_move" becomes
            // QUICK_MOVE. An unknown mode throws before any click is sent.
            ClickType clickType = ClickType.valueOf(JsonUtil.string(args, "click_type", "pickup").toUpperCase(Locale.ROOT));
            // The click is addressed to the id of the menu open now. With no container open, that
            // is the player's own inventory menu.
            client.gameMode.handleInventoryMouseClick(client.player.containerMenu.containerId, slot, button, clickType, client.player);
            return ActionRuntime.completedTask("click_slot", "Clicked menu slot " + slot + " with " + clickType);
        });
        register("minecraft_place_recipe",
                "Ask the open vanilla recipe-book-compatible menu to place a known recipe. Returns a running task and only marks it completed after a synchronized crafting-grid change.",
                objectSchemaRequired(List.of("recipe_id"), prop("recipe_id", stringSchema("Recipe id returned by minecraft_recipes_for")),
                        prop("craft_all", booleanSchema("Fill for as many crafts as possible", false))), args -> {
                Minecraft client = requireMinecraft();
                if (client.gameMode == null) {
                    throw new IllegalStateException("No client game mode");
                }
                // tryParse returns null for text that is not a valid resource location. That case
                // is turned into the "Invalid recipe_id" error below.
                ResourceLocation id = ResourceLocation.tryParse(requiredString(args, "recipe_id"));
                if (id == null) {
                    throw new IllegalArgumentException("Invalid recipe_id");
                }
                // byKey returns an Optional, so an id that parses but is not among the recipes the
                // client knows ends here with "Unknown recipe".
                RecipeHolder<?> holder = client.level.getRecipeManager().byKey(id)
                        .orElseThrow(() -> new IllegalArgumentException("Unknown recipe: " + id));
                // The fingerprint must be taken before the placement request. startRecipePlacement
                // compares later grid states with it, and taking it afterwards could hide the
                // change the task waits for.
                String before = ActionRuntime.craftingGridFingerprint(client.player.containerMenu, client.player.getInventory());
                client.gameMode.handlePlaceRecipe(client.player.containerMenu.containerId, holder, JsonUtil.bool(args, "craft_all", false));
                return ActionRuntime.startRecipePlacement(client.player.containerMenu.containerId, id.toString(), before);
            });
        register("minecraft_close_menu", "Close the current container screen and return its items normally.", emptySchema(), args -> {
            Minecraft client = requireMinecraft();
            client.player.closeContainer();
            return ActionRuntime.completedTask("close_menu", "Closed current menu");
        });
        register("minecraft_send_chat", "Send chat text. Slash commands are disabled by default in config.",
                objectSchemaRequired(List.of("message"), prop("message", stringSchema("Chat message or slash command"))),
                args -> sendChat(requiredString(args, "message")));
        register("minecraft_baritone", "Send a Baritone chat command such as mine minecraft:diamond_ore or goto 100 64 100. Requires Baritone.",
                objectSchemaRequired(List.of("command"), prop("command", stringSchema("Baritone command without the leading #"))),
                args -> runBaritone(requiredString(args, "command")));
        // The task tools take the task id as a string and leave its parsing and lookup to
        // ActionRuntime.
        register("minecraft_task_status", "Read the status of a control/action task.",
                objectSchemaRequired(List.of("task_id"), prop("task_id", stringSchema("Task UUID"))), args -> ActionRuntime.getTask(requiredString(args, "task_id")));
        register("minecraft_list_tasks", "List current or recent tasks.", objectSchema(
                prop("limit", integerSchema("Maximum tasks", 1, 256, 50)),
                prop("include_finished", booleanSchema("Include completed/cancelled tasks", true))),
                args -> ActionRuntime.listTasks(JsonUtil.integer(args, "limit", 50), JsonUtil.bool(args, "include_finished", true)));
        register("minecraft_cancel_task", "Cancel a running task and release its controls.",
                objectSchemaRequired(List.of("task_id"), prop("task_id", stringSchema("Task UUID"))), args -> ActionRuntime.cancel(requiredString(args, "task_id")));
        register("minecraft_cancel_all", "Cancel all running tasks and release all MCP-held controls.", emptySchema(),
                args -> ActionRuntime.cancelAll());
    }

    /**
     * Each listed entry has name, description, inputSchema and annotations. The result has the
     * form {"tools":[...]}.
     */
    public JsonObject listTools() {
        JsonArray array = new JsonArray();
        for (Tool tool : tools.values()) {
            array.add(JsonUtil.object("name", tool.name, "description", tool.description, "inputSchema", tool.inputSchema,
                    "annotations", toolAnnotations(tool.name)));
        }
        return JsonUtil.object("tools", array);
    }

    /**
     * An unknown name throws before anything runs or is journaled. Null arguments become an empty
     * object, so handlers can call has() without a null check.
     */
    public JsonElement call(String name, JsonObject arguments) throws Exception {
        Tool tool = tools.get(name);
        if (tool == null) {
            throw new IllegalArgumentException("Unknown tool: " + name);
        }
        JsonObject safeArguments = arguments == null ? new JsonObject() : arguments;
        try {
            // The handler runs only through ClientExecutor.call, and its return value is the
            // result. Any exception goes to the catch below.
            JsonElement result = ClientExecutor.call(() -> tool.handler.call(safeArguments));
            if (shouldJournalAction(name, safeArguments)) {
                // The journal status is copied from the result's "status" field when the result is
                // an object. For example, {"status":"running"} is recorded as "running", while an
                // array result or an object without that field is recorded as "returned".
                String status = result != null && result.isJsonObject()
                        ? JsonUtil.string(result.getAsJsonObject(), "status", "returned") : "returned";
                EventJournal.publish("agent_action", JsonUtil.object("tool", name,
                        "arguments", PersistentMemory.sanitize(safeArguments), "status", status,
                        "result", PersistentMemory.sanitize(result)));
            }
            return result;
        } catch (Exception exception) {
            // The failure is journaled with the exception text, and then the same exception is
            // rethrown, so the caller still sees the original error type.
            if (shouldJournalAction(name, safeArguments)) {
                EventJournal.publish("agent_action", JsonUtil.object("tool", name,
                        "arguments", PersistentMemory.sanitize(safeArguments), "status", "failed",
                        "error", exception.toString()));
            }
            throw exception;
        }
    }

    /**
     * Coordinates win when all three are present. Otherwise yaw and/or pitch are used, and a
     * partial triple with no yaw or pitch is rejected.
     */
    private JsonElement lookAt(JsonObject args) {
        Minecraft client = requireMinecraft();
        LocalPlayer player = client.player;
        boolean hasTarget = args.has("x") && args.has("y") && args.has("z");
        float yaw;
        float pitch;
        if (hasTarget) {
            Vec3 eye = player.getEyePosition();
            // The offsets are measured from the eye position, not the feet, so the computed
            // direction points the view itself at the target point.
            double x = args.get("x").getAsDouble() - eye.x;
            double y = args.get("y").getAsDouble() - eye.y;
            double z = args.get("z").getAsDouble() - eye.z;
            double horizontal = Math.sqrt(x * x + z * z);
            // 57.29577951308232 converts radians to degrees
            yaw = (float) (Mth.atan2(z, x) * 57.29577951308232) - 90.0F;
            // The sign is inverted, so a target above the eye gives a negative pitch. For example,
            // a rise of 1 over a horizontal distance of 1 gives atan2 = 45 degrees and pitch −45.
            pitch = (float) (-(Mth.atan2(y, horizontal) * 57.29577951308232));
        } else if (args.has("yaw") || args.has("pitch")) {
            // When only one angle is given, the other keeps the player's current value, so setting
            // just pitch leaves the heading unchanged.
            yaw = args.has("yaw") ? args.get("yaw").getAsFloat() : player.getYRot();
            pitch = args.has("pitch") ? args.get("pitch").getAsFloat() : player.getXRot();
        } else {
            throw new IllegalArgumentException("Provide x/y/z or yaw/pitch");
        }
        // Yaw is wrapped into −180 to 180, so a direct yaw of 270 becomes −90. Pitch is clamped
        // because the direct path can pass any float.
        yaw = Mth.wrapDegrees(yaw);
        pitch = Mth.clamp(pitch, -90.0F, 90.0F);
        player.setYRot(yaw);
        // Head and body rotation are set to the same yaw as the view rotation, so all three agree
        // after the call.
        player.setYHeadRot(yaw);
        player.setYBodyRot(yaw);
        player.setXRot(pitch);
        return ActionRuntime.completedTask("look_at", "Set rotation to yaw=" + yaw + ", pitch=" + pitch);
    }

    private JsonElement sendChat(String message) {
        Minecraft client = requireMinecraft();
        // The blank check comes first, so a blank message fails the same way whichever config
        // flags are set.
        if (message.isBlank()) {
            throw new IllegalArgumentException("message cannot be blank");
        }
        // Slash messages are checked only against allowSlashCommands and never reach the allowChat
        // check below. The leading slash is removed before sending, so "/time set day" goes out as
        // "time set day".
        if (message.startsWith("/")) {
            if (!McpRuntime.config().allowSlashCommands) {
                throw new IllegalStateException("Slash commands are disabled in config/minecraft_mcp.json");
            }
            client.player.connection.sendCommand(message.substring(1));
            return ActionRuntime.completedTask("command", "Sent slash command");
        }
        if (!McpRuntime.config().allowChat) {
            throw new IllegalStateException("Chat is disabled in config/minecraft_mcp.json");
        }
        // The message is recorded through EventJournal before it is sent.
        EventJournal.noteAgentChat(message);
        client.player.connection.sendChat(message);
        return ActionRuntime.completedTask("chat", "Sent chat message");
    }

    private JsonElement runBaritone(String command) {
        // The config flag is checked before the class lookup, so a disabled setting is reported
        // even when Baritone is absent.
        if (!McpRuntime.config().allowBaritoneCommands) {
            throw new IllegalStateException("Baritone commands are disabled in config/minecraft_mcp.json");
        }
        try {
            // Passing false for initialization only tests whether the class can be found and does
            // not run its static initializers.
            Class.forName("baritone.api.BaritoneAPI", false, ToolRegistry.class.getClassLoader());
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Baritone is not installed");
        }
        // A single leading "#" is removed, so "#goto 100 64 100" and "goto 100 64 100" send the
        // same command. "#" on its own becomes blank and is rejected below.
        String baritoneCommand = command.startsWith("#") ? command.substring(1) : command;
        if (baritoneCommand.isBlank()) {
            throw new IllegalArgumentException("Baritone command cannot be blank");
        }

        try {
            // The Baritone API is reached only by reflection: provider, then primary instance,
            // then command manager, then execute(String). No Baritone type is needed at compile
            // time.
            Class<?> apiClass = Class.forName("baritone.api.BaritoneAPI", false, ToolRegistry.class.getClassLoader());
            Object provider = apiClass.getMethod("getProvider").invoke(null);
            Object baritone = provider.getClass().getMethod("getPrimaryBaritone").invoke(provider);
            Object commandManager = baritone.getClass().getMethod("getCommandManager").invoke(baritone);
            Object accepted = commandManager.getClass().getMethod("execute", String.class).invoke(commandManager, baritoneCommand);
            // accepted holds whatever execute returned, and it is added to the message as text.
            return ActionRuntime.completedTask("baritone", "Baritone command submitted: " + baritoneCommand + "; accepted=" + accepted);
        } catch (ReflectiveOperationException exception) {
            // Reflection failures, including exceptions thrown inside execute and wrapped by
            // invoke, are rethrown as IllegalStateException with the original as cause.
            throw new IllegalStateException("Baritone API invocation failed: " + exception, exception);
        }
    }

    /**
     * Handlers that call this then use client.player and client.level without their own null
     * checks. This check is what makes that dereference valid.
     */
    private static Minecraft requireMinecraft() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) {
            throw new IllegalStateException("Minecraft is not currently in a world");
        }
        return client;
    }

    /**
     * idempotentHint follows readOnly, and openWorldHint is its negation. For example,
     * minecraft_control gives false, true, false, true for readOnly, destructive, idempotent and
     * openWorld. minecraft_status gives true, false, true, false. A tool in neither list, such as
     * minecraft_select_hotbar, gives false, false, false, true.
     */
    private static JsonObject toolAnnotations(String name) {
        boolean readOnly = isReadOnly(name);
        boolean destructive = switch (name) {
            // These names must match the registered strings exactly. A misspelled name falls to
            // the default and is reported as non-destructive.
            case "minecraft_control", "minecraft_click_slot", "minecraft_place_recipe",
                    "minecraft_gui_click", "minecraft_gui_scroll", "minecraft_gui_key", "minecraft_gui_activate",
                    "minecraft_java_eval",
                    "minecraft_send_chat", "minecraft_baritone" -> true;
            default -> false;
        };
        return JsonUtil.object("readOnlyHint", readOnly, "destructiveHint", destructive,
                "idempotentHint", readOnly, "openWorldHint", !readOnly);
    }

    /**
     * Shared by the annotations and the journaling decision, so adding a tool here both marks it
     * read-only and stops it from being journaled.
     */
    private static boolean isReadOnly(String name) {
        return switch (name) {
            case "minecraft_status", "minecraft_player_state", "minecraft_inventory", "minecraft_crosshair_target",
                    "minecraft_menu", "minecraft_scan_blocks", "minecraft_inspect_block", "minecraft_nearby_entities",
                    "minecraft_search_registry", "minecraft_recipes_for", "minecraft_gui_screen",
                    "minecraft_gui_widgets", "minecraft_gui_slots", "minecraft_java_eval_safe",
                    "minecraft_event_journal", "minecraft_memory_context",
                    "minecraft_ftbquests_status", "minecraft_ftbquests_chapters", "minecraft_ftbquests_quests",
                    "minecraft_ftbquests_quest", "minecraft_task_status", "minecraft_list_tasks" -> true;
            default -> false;
        };
    }

    private static boolean shouldJournalAction(String name, JsonObject arguments) {
        if (isReadOnly(name)) {
            return false;
        }
        // Read-only tools have already returned false. For notes and event settings, only a
        // non-list action is journaled: "upsert" gives false || true = true, while a missing
        // action defaults to "list" and gives false || false = false. Every other tool passes on
        // the first operand.
        return !("minecraft_notes".equals(name) || "minecraft_event_settings".equals(name))
                || !"list".equals(JsonUtil.string(arguments, "action", "list"));
    }

    private void register(String name, String description, JsonObject inputSchema, ToolHandler handler) {
        // Called only from the constructor. A repeated name replaces the earlier entry, as
        // described for the map.
        tools.put(name, new Tool(name, description, inputSchema, handler));
    }

    private static JsonObject emptySchema() {
        // additionalProperties false tells clients that the tool takes no arguments at all.
        return JsonUtil.object("type", "object", "properties", new JsonObject(), "additionalProperties", false);
    }

    private static JsonObject objectSchema(JsonObject... properties) {
        JsonObject map = new JsonObject();
        for (JsonObject property : properties) {
            // Each prop wrapper is unpacked into name and schema. A repeated property name
            // replaces the earlier schema in the map.
            map.add(property.get("name").getAsString(), property.get("schema"));
        }
        return JsonUtil.object("type", "object", "properties", map, "additionalProperties", false);
    }

    private static JsonObject objectSchemaRequired(List<String> required, JsonObject... properties) {
        // The required names are added without checking them against the properties, so a
        // misspelled name would mark a property that does not exist as required.
        JsonObject schema = objectSchema(properties);
        JsonArray array = new JsonArray();
        required.forEach(array::add);
        schema.add("required", array);
        return schema;
    }

    private static JsonObject prop(String name, JsonObject schema) {
        // This wrapper is only a carrier for objectSchema and never appears in the published
        // schema itself.
        return JsonUtil.object("name", name, "schema", schema);
    }

    private static JsonObject stringSchema(String description) {
        return JsonUtil.object("type", "string", "description", description);
    }

    private static JsonObject booleanSchema(String description, boolean defaultValue) {
        return JsonUtil.object("type", "boolean", "description", description, "default", defaultValue);
    }

    /**
     * Boxed parameters let null leave a keyword out. For example, ("Hotbar slot", 0, 8, null)
     * yields type, description, minimum 0 and maximum 8, with no default.
     */
    private static JsonObject integerSchema(String description, Integer minimum, Integer maximum, Integer defaultValue) {
        JsonObject schema = JsonUtil.object("type", "integer", "description", description);
        if (minimum != null) {
            schema.addProperty("minimum", minimum);
        }
        if (maximum != null) {
            schema.addProperty("maximum", maximum);
        }
        if (defaultValue != null) {
            schema.addProperty("default", defaultValue);
        }
        return schema;
    }

    /**
     * Follows the same null rules as integerSchema, with a minimum set but no maximum, as the GUI
     * coordinates use it.
     */
    private static JsonObject numberSchema(String description, Double minimum, Double maximum, Double defaultValue) {
        JsonObject schema = JsonUtil.object("type", "number", "description", description);
        if (minimum != null) {
            schema.addProperty("minimum", minimum);
        }
        if (maximum != null) {
            schema.addProperty("maximum", maximum);
        }
        if (defaultValue != null) {
            schema.addProperty("default", defaultValue);
        }
        return schema;
    }

    /**
     * Values are published in the order given. The schema lists them, but the handlers above do
     * not check incoming values against this list.
     */
    private static JsonObject enumSchema(String description, String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return JsonUtil.object("type", "string", "description", description, "enum", array);
    }

    /**
     * Only a missing key gets the "Missing argument" message. A present but non-numeric value
     * fails inside Gson's getAsInt, while a numeric string such as "12" is parsed.
     */
    private static int requiredInt(JsonObject args, String name) {
        if (!args.has(name)) {
            throw new IllegalArgumentException("Missing argument: " + name);
        }
        return args.get(name).getAsInt();
    }

    private static double requiredDouble(JsonObject args, String name) {
        if (!args.has(name)) {
            throw new IllegalArgumentException("Missing argument: " + name);
        }
        return args.get(name).getAsDouble();
    }

    /**
     * Objects, arrays and JSON null are not primitives, so they get the "Missing argument"
     * message. An empty string is accepted and returned as is.
     */
    private static String requiredString(JsonObject args, String name) {
        if (!args.has(name) || !args.get(name).isJsonPrimitive()) {
            throw new IllegalArgumentException("Missing argument: " + name);
        }
        return args.get(name).getAsString();
    }

    /**
     * A present value that is not an array is reported the same way as a missing one.
     */
    private static JsonArray requiredArray(JsonObject args, String name) {
        if (!args.has(name) || !args.get(name).isJsonArray()) {
            throw new IllegalArgumentException("Missing array argument: " + name);
        }
        return args.getAsJsonArray(name);
    }
}
