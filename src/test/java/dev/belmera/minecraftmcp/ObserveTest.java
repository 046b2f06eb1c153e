/*
 * Integration tests for the read-only observation tools. Each test teleports the player to its own
 * area with typed commands, builds a scene with /setblock, /summon, /item or /give, waits a few
 * client ticks, then calls tools through TestClient. The resulting JSON is compared with known
 * coordinates, ids, counts and distances. Helpers turn JSON arrays into string lists for
 * order-sensitive comparisons and add up diamond counts across inventory slots. Client state
 * changed directly on the client thread, such as the carried stack or the player reference, is
 * restored in finally blocks.
 */
package dev.belmera.minecraftmcp;

import static dev.belmera.minecraftmcp.TestClient.MINECRAFT;
import static dev.belmera.minecraftmcp.TestClient.call;
import static dev.belmera.minecraftmcp.TestClient.callError;
import static dev.belmera.minecraftmcp.TestClient.onClient;
import static dev.belmera.minecraftmcp.TestClient.ticks;
import static dev.belmera.minecraftmcp.TestClient.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Observe, blocks, entities, registry, recipes. */
class ObserveTest {
    /** Teleports the player to the middle of block x -60 z, as the user would. */
    private static void at(int x, int z) throws InterruptedException {
        type("/tp @s " + (x + 0.5) + " -60 " + (z + 0.5));
        // The ticks give the teleport time to take effect before the caller reads positions.
        ticks(3);
    }

    private static JsonObject look(int yaw, int pitch, String tool) throws Exception {
        // Turns the view through the tool, waits two ticks, then calls the given tool with no
        // arguments.
        call("minecraft_look_at", "{\"yaw\":" + yaw + ",\"pitch\":" + pitch + "}");
        ticks(2);
        return call(tool, "{}");
    }

    /**
     * With a null key each element is read as a plain string (registry ids); otherwise the named
     * field of each object is read, so a numeric distance of 2 comes back as "2.0".
     */
    private static List<String> strings(JsonArray array, String key) {
        List<String> values = new ArrayList<>();
        for (JsonElement element : array) values.add(key == null ? element.getAsString() : element.getAsJsonObject().get(key).getAsString());
        return values;
    }

    /**
     * Adds counts over all slots, because diamonds may sit in more than one stack.
     */
    private static int diamonds(JsonObject inventory) {
        int count = 0;
        for (JsonElement slot : inventory.getAsJsonArray("slots")) {
            if (slot.getAsJsonObject().get("id").getAsString().equals("minecraft:diamond")) count += slot.getAsJsonObject().get("count").getAsInt();
        }
        return count;
    }

    @Test
    void observeToolsReadTheWorld() throws Exception {
        at(-120, -40);
        // Two blocks in front of the player, who stands at z -39.5; facing yaw 0 (toward +z) and
        // pitch 0 later puts the zombie under the crosshair.
        type("/summon minecraft:zombie -119.5 -60 -37.5");
        JsonObject state = look(30, 20, "minecraft_player_state");
        assertEquals(-119.5, state.getAsJsonObject("position").get("x").getAsDouble());
        assertEquals(-60.0, state.getAsJsonObject("position").get("y").getAsDouble());
        assertEquals(-39.5, state.getAsJsonObject("position").get("z").getAsDouble());
        assertEquals(30.0F, state.get("yaw").getAsFloat());
        assertEquals(20.0F, state.get("pitch").getAsFloat());
        // Health is compared with the live value read on the client thread rather than a fixed
        // number.
        assertEquals(onClient(() -> MINECRAFT.player.getHealth()), state.get("health").getAsFloat());
        assertEquals(20.0F, state.get("max_health").getAsFloat());
        assertEquals(20, state.get("hunger").getAsInt());
        assertEquals("minecraft:overworld", state.get("dimension").getAsString());
        assertEquals("survival", state.get("game_mode").getAsString());

        // Counted before /give, so diamonds left over from earlier runs do not matter.
        int before = diamonds(call("minecraft_inventory", "{}"));
        type("/give @s minecraft:diamond 5");
        ticks(3);
        JsonObject inventory = call("minecraft_inventory", "{}");
        assertEquals(before + 5, diamonds(inventory));
        onClient(() -> {
            MINECRAFT.player.containerMenu.setCarried(new ItemStack(Items.STICK, 3));
            return null;
        });
        try {
            JsonObject menu = call("minecraft_menu", "{}");
            JsonArray slots = menu.getAsJsonArray("slots");
            // The player's own inventory menu has 46 slots: crafting result and grid 0-4, armor
            // 5-8, main inventory 9-35, hotbar 36-44 and offhand 45.
            assertEquals(46, slots.size());
            for (JsonElement element : inventory.getAsJsonArray("slots")) {
                int slot = element.getAsJsonObject().get("slot").getAsInt();
                // Only inventory slots 0-35 are compared; hotbar slots 0-8 sit at menu index 36 +
                // slot (slot 3 → 39), and main slots keep their index (slot 20 → 20).
                if (slot >= 36) continue;
                JsonObject menuSlot = slots.get(slot < 9 ? 36 + slot : slot).getAsJsonObject();
                assertEquals(slot, menuSlot.get("container_slot").getAsInt());
                assertEquals(element.getAsJsonObject().get("id"), menuSlot.getAsJsonObject("item").get("id"));
                assertEquals(element.getAsJsonObject().get("count"), menuSlot.getAsJsonObject("item").get("count"));
            }
            assertEquals("minecraft:stick", menu.getAsJsonObject("carried").get("id").getAsString());
            assertEquals(3, menu.getAsJsonObject("carried").get("count").getAsInt());
        } finally {
            onClient(() -> {
                MINECRAFT.player.containerMenu.setCarried(ItemStack.EMPTY);
                return null;
            });
        }

        JsonObject entity = look(0, 0, "minecraft_crosshair_target");
        assertEquals("entity", entity.get("type").getAsString());
        assertEquals("minecraft:zombie", entity.get("type_id").getAsString());
        // Looking straight down hits the block under the feet at y -61 on its top face; straight
        // up (pitch -90) finds nothing.
        JsonObject block = look(0, 90, "minecraft_crosshair_target");
        assertEquals("block", block.get("type").getAsString());
        assertEquals("minecraft:grass_block", block.get("id").getAsString());
        assertEquals(-61, block.getAsJsonObject("position").get("y").getAsInt());
        assertEquals("up", block.get("face").getAsString());
        assertEquals("miss", look(0, -90, "minecraft_crosshair_target").get("type").getAsString());

        LocalPlayer player = MINECRAFT.player;
        // Setting the player to null on the client thread makes the client look as if no world is
        // loaded, and each listed tool must refuse with the same message.
        onClient(() -> MINECRAFT.player = null);
        try {
            assertFalse(call("minecraft_status", "{}").get("in_world").getAsBoolean());
            for (String tool : new String[]{"minecraft_player_state", "minecraft_inventory", "minecraft_crosshair_target", "minecraft_menu"}) {
                assertEquals("Minecraft is not currently in a world", callError(tool, "{}"));
            }
        } finally {
            // The player is restored in finally so later calls and tests find a world.
            onClient(() -> MINECRAFT.player = player);
        }
        assertTrue(call("minecraft_status", "{}").get("in_world").getAsBoolean());
    }

    @Test
    void scanAndInspectBlocks() throws Exception {
        at(-120, -10);
        type("/setblock -118 -60 -10 minecraft:oak_log");
        type("/setblock -120 -60 -7 minecraft:birch_log");
        type("/setblock -122 -60 -10 minecraft:chest");
        type("/item replace block -122 -60 -10 container.3 with minecraft:diamond 7");
        ticks(3);
        // Seen from block (-120, -60, -10), the oak log is 2 blocks away and the birch log 3; the
        // chest is not in the logs tag, so two match, ordered by distance.
        JsonObject logs = call("minecraft_scan_blocks", "{\"radius\":5,\"tag\":\"#minecraft:logs\",\"include_properties\":true}");
        assertEquals(2, logs.get("matched").getAsInt());
        assertFalse(logs.get("truncated").getAsBoolean());
        JsonArray blocks = logs.getAsJsonArray("blocks");
        assertEquals(List.of("minecraft:oak_log", "minecraft:birch_log"), strings(blocks, "id"));
        assertEquals(List.of("2.0", "3.0"), strings(blocks, "distance"));
        // Logs placed by /setblock without state stand upright, with axis y.
        assertEquals("y", blocks.get(0).getAsJsonObject().getAsJsonObject("properties").get("axis").getAsString());
        // matched counts every hit while returned obeys the limit, and truncated marks the
        // difference.
        JsonObject limited = call("minecraft_scan_blocks", "{\"radius\":5,\"tag\":\"#minecraft:logs\",\"limit\":1}");
        assertEquals(2, limited.get("matched").getAsInt());
        assertEquals(1, limited.get("returned").getAsInt());
        assertTrue(limited.get("truncated").getAsBoolean());
        JsonObject birch = call("minecraft_scan_blocks", "{\"radius\":5,\"block_id\":\"minecraft:birch_log\"}");
        assertEquals(List.of("minecraft:birch_log"), strings(birch.getAsJsonArray("blocks"), "id"));
        // A radius of 2 reaches only the oak log at distance 2.
        assertEquals(1, call("minecraft_scan_blocks", "{\"radius\":2,\"tag\":\"#minecraft:logs\"}").get("matched").getAsInt());

        JsonObject log = call("minecraft_inspect_block", "{\"x\":-118,\"y\":-60,\"z\":-10}");
        assertEquals("minecraft:oak_log", log.get("id").getAsString());
        assertEquals("y", log.getAsJsonObject("properties").get("axis").getAsString());
        assertFalse(log.has("block_entity"));
        JsonObject chest = call("minecraft_inspect_block", "{\"x\":-122,\"y\":-60,\"z\":-10}");
        // A chest placed without state faces north, and its block entity reports 27 slots with
        // only slot 3 (container.3) filled.
        assertEquals("north", chest.getAsJsonObject("properties").get("facing").getAsString());
        JsonObject entity = chest.getAsJsonObject("block_entity");
        assertEquals("minecraft:chest", entity.get("type").getAsString());
        assertEquals(27, entity.get("container_size").getAsInt());
        JsonArray contents = entity.getAsJsonArray("contents");
        assertEquals(1, contents.size());
        assertEquals(3, contents.get(0).getAsJsonObject().get("slot").getAsInt());
        assertEquals("minecraft:diamond", contents.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(7, contents.get(0).getAsJsonObject().get("count").getAsInt());
        // x 150 lies far outside the loaded area, so the block cannot be read.
        assertTrue(callError("minecraft_inspect_block", "{\"x\":150,\"y\":-60,\"z\":0}").contains("Chunk is not loaded"));
    }

    @Test
    void nearbyEntitiesByDistance() throws Exception {
        at(-120, 20);
        // From the player at (-119.5, 20.5) the zombie is 6 blocks away, the pig 4 and the item 2,
        // which gives the ascending order checked below.
        type("/summon minecraft:zombie -113.5 -60 20.5");
        type("/summon minecraft:pig -119.5 -60 24.5");
        type("/summon minecraft:item -119.5 -60 22.5");
        ticks(3);
        JsonObject near = call("minecraft_nearby_entities", "{\"radius\":8}");
        JsonArray entities = near.getAsJsonArray("entities");
        assertEquals(List.of("minecraft:item", "minecraft:pig", "minecraft:zombie"), strings(entities, "type_id"));
        assertEquals(List.of("2.0", "4.0", "6.0"), strings(entities, "distance"));
        JsonObject item = entities.get(0).getAsJsonObject();
        assertEquals("minecraft:stone", item.getAsJsonObject("item").get("id").getAsString());
        // The item entity is not a living entity and has no health field, while the freshly
        // summoned pig is at full health.
        assertFalse(item.has("health"));
        JsonObject pig = entities.get(1).getAsJsonObject();
        assertEquals(pig.get("max_health").getAsFloat(), pig.get("health").getAsFloat());
        // A radius of 3 covers only the item entity, 2 blocks away.
        assertEquals(1, call("minecraft_nearby_entities", "{\"radius\":3}").get("matched").getAsInt());
        JsonObject limited = call("minecraft_nearby_entities", "{\"radius\":8,\"limit\":2}");
        assertEquals(3, limited.get("matched").getAsInt());
        assertEquals(2, limited.get("returned").getAsInt());
    }

    @Test
    void searchRegistryBySubstringAndNamespace() throws Exception {
        JsonObject logs = call("minecraft_search_registry", "{\"registry\":\"blocks\",\"query\":\"LOG\"}");
        // The upper-case query still matches, so the search ignores case; a set comparison is used
        // because the order is not checked.
        assertEquals(Set.of("minecraft:oak_log", "minecraft:birch_log"), Set.copyOf(strings(logs.getAsJsonArray("ids"), null)));
        assertEquals(List.of("minecraft:pig"), strings(call("minecraft_search_registry",
                "{\"registry\":\"entities\",\"query\":\"pig\",\"namespace\":\"minecraft\"}").getAsJsonArray("ids"), null));
        assertTrue(strings(call("minecraft_search_registry", "{\"registry\":\"items\",\"query\":\"stick\"}").getAsJsonArray("ids"), null)
                .contains("minecraft:stick"));
        assertEquals(List.of("minecraft:water"), strings(call("minecraft_search_registry",
                "{\"registry\":\"fluids\",\"query\":\"wat\"}").getAsJsonArray("ids"), null));
        // A namespace with no registered ids gives 0 matches rather than an error.
        assertEquals(0, call("minecraft_search_registry", "{\"registry\":\"blocks\",\"namespace\":\"create\"}").get("matched").getAsInt());
        // A registry name outside the supported set is refused.
        assertTrue(callError("minecraft_search_registry", "{\"registry\":\"biomes\"}").contains("registry must be"));
    }

    @Test
    void recipesForListIngredientAlternatives() throws Exception {
        JsonObject chest = call("minecraft_recipes_for", "{\"item_id\":\"minecraft:chest\"}");
        assertEquals(1, chest.get("matched").getAsInt());
        JsonObject recipe = chest.getAsJsonArray("recipes").get(0).getAsJsonObject();
        assertEquals("minecraft:chest", recipe.get("id").getAsString());
        assertEquals(1, recipe.getAsJsonObject("result").get("count").getAsInt());
        JsonArray ingredients = recipe.getAsJsonArray("ingredients");
        // The chest recipe spans the full 3x3 grid; its centre (index 4) is empty, with no
        // alternatives.
        assertEquals(9, ingredients.size());
        assertTrue(ingredients.get(4).getAsJsonObject().get("empty").getAsBoolean());
        assertEquals(0, ingredients.get(4).getAsJsonObject().getAsJsonArray("alternatives").size());
        assertEquals(List.of("minecraft:oak_planks"), strings(ingredients.get(0).getAsJsonObject().getAsJsonArray("alternatives"), "id"));
        JsonObject planks = call("minecraft_recipes_for", "{\"item_id\":\"minecraft:oak_planks\"}").getAsJsonArray("recipes").get(0).getAsJsonObject();
        // Planks are made from logs, and the recipe yields 4.
        assertEquals(4, planks.getAsJsonObject("result").get("count").getAsInt());
        assertEquals(List.of("minecraft:oak_log"), strings(planks.getAsJsonArray("ingredients").get(0).getAsJsonObject().getAsJsonArray("alternatives"), "id"));
        // An item with no crafting recipe gives 0 matches.
        assertEquals(0, call("minecraft_recipes_for", "{\"item_id\":\"minecraft:diamond\"}").get("matched").getAsInt());
    }
}
