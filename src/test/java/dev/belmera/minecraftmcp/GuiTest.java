/*
 * Exercises the screen tools on the vanilla inventory screen: opening and closing with their
 * screen_changed events, clicking menu slots, reading the screen, widget tree and slot layout,
 * sending clicks, scrolls and keys, and the selector rules of gui_activate. Most tests start with
 * open, which leaves the inventory screen showing with three fresh items of one kind, and read
 * slots through gui_slots, whose menu indices 0 to 45 span the whole inventory menu. The helpers
 * find and count items by menu index range, so tests can compare sections.
 */
package dev.belmera.minecraftmcp;

import static dev.belmera.minecraftmcp.TestClient.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/** Inventory screen, click slot, GUI read, GUI input, and the GUI selector rules. */
class GuiTest {
    private static final String INVENTORY = "net.minecraft.client.gui.screens.inventory.InventoryScreen";

    /** Closes any screen, opens the inventory screen, and gives 3 of the item by a typed command. */
    private static void open(String item) throws Exception {
        call("minecraft_close_menu", "{}");
        call("minecraft_open_inventory", "{}");
        // Counting over menu indices 0 to 45 before the give makes the await wait for exactly
        // three more, whatever was already held.
        int before = count(slots(), item, 0, 46);
        type("/give @s minecraft:" + item + " 3");
        await("items given", () -> count(ControlTest.read("minecraft_gui_slots", "{}"), item, 0, 46) == before + 3);
    }

    private static JsonObject slots() throws Exception {
        return call("minecraft_gui_slots", "{}");
    }

    /**
     * Returns the first slot at or after menu index from whose item JSON names the item; a from of
     * 9 skips the crafting and armor slots.
     */
    private static JsonObject slotWith(JsonObject slots, String item, int from) {
        for (JsonElement slot : slots.getAsJsonArray("slots")) {
            JsonObject value = slot.getAsJsonObject();
            if (value.get("menu_index").getAsInt() >= from && value.get("item").toString().contains("\"minecraft:" + item + "\"")) return value;
        }
        throw new AssertionError("no " + item + " in " + slots);
    }

    /**
     * Sums item counts over menu indices from, inclusive, up to to, exclusive.
     */
    private static int count(JsonObject slots, String item, int from, int to) {
        return StreamSupport.stream(slots.getAsJsonArray("slots").spliterator(), false).map(JsonElement::getAsJsonObject)
                .filter(slot -> slot.get("menu_index").getAsInt() >= from && slot.get("menu_index").getAsInt() < to && slot.get("item").toString().contains("\"minecraft:" + item + "\""))
                .mapToInt(slot -> slot.getAsJsonObject("item").get("count").getAsInt()).sum();
    }

    /**
     * Keeps only the screen_changed events among the result's pending updates and renders each as
     * from>to with quotes removed, so a missing screen shows as null.
     */
    private static List<String> screenEvents(JsonObject result) {
        return StreamSupport.stream(contextUpdate(result).getAsJsonObject("pendingUpdates").getAsJsonArray("events").spliterator(), false)
                .map(JsonElement::getAsJsonObject).filter(event -> event.get("type").getAsString().equals("screen_changed"))
                .map(event -> (event.getAsJsonObject("data").get("from") + ">" + event.getAsJsonObject("data").get("to")).replace("\"", "")).toList();
    }

    /** The inventory screen opens and closes, with one screen_changed event each time (folding off, so repeats count). */
    @Test
    void openAndCloseInventoryPublishScreenChanged() throws Exception {
        call("minecraft_close_menu", "{}");
        McpConfig config = McpRuntime.config();
        int window = config.duplicateEventWindowSeconds;
        // A zero window turns off folding of repeated events, so the second round must publish its
        // own pair of events.
        config.duplicateEventWindowSeconds = 0;
        try {
            for (int round = 0; round < 2; round++) {
                assertEquals(List.of("null>" + INVENTORY), screenEvents(callResult("minecraft_open_inventory", "{}")));
                assertEquals(INVENTORY, call("minecraft_gui_screen", "{}").get("class").getAsString());
                assertEquals(List.of(INVENTORY + ">null"), screenEvents(callResult("minecraft_close_menu", "{}")));
                assertFalse(call("minecraft_gui_screen", "{}").get("open").getAsBoolean());
            }
        } finally {
            // The config is shared runtime state, so the window is restored even when an assertion
            // fails.
            config.duplicateEventWindowSeconds = window;
        }
    }

    /** Pickup moves the stack to the cursor and back; quick_move moves it from one section to the other. */
    @Test
    void clickSlotPicksUpAndQuickMoves() throws Exception {
        open("birch_log");
        JsonObject before = slots();
        // Searching from index 9 means the stack is found in the main inventory or the hotbar.
        int index = slotWith(before, "birch_log", 9).get("menu_index").getAsInt();
        int count = slotWith(before, "birch_log", 9).getAsJsonObject("item").get("count").getAsInt();
        String click = "{\"slot\":" + index + ",\"click_type\":\"pickup\"}";
        call("minecraft_click_slot", click);
        JsonObject picked = slots();
        assertEquals(count, picked.getAsJsonObject("carried").get("count").getAsInt());
        assertTrue(picked.getAsJsonArray("slots").get(index).getAsJsonObject().getAsJsonObject("item").get("empty").getAsBoolean());
        call("minecraft_click_slot", click);
        JsonObject back = slots();
        assertTrue(back.getAsJsonObject("carried").get("empty").getAsBoolean());
        assertEquals(count, back.getAsJsonArray("slots").get(index).getAsJsonObject().getAsJsonObject("item").get("count").getAsInt());

        // A quick move from the main section (9 to 35) goes to the hotbar (36 to 44), and one from
        // the hotbar goes back, so the other section's count should grow by the whole stack.
        int otherFrom = index < 36 ? 36 : 9, otherTo = index < 36 ? 45 : 36, other = count(back, "birch_log", otherFrom, otherTo);
        call("minecraft_click_slot", "{\"slot\":" + index + ",\"click_type\":\"quick_move\"}");
        JsonObject moved = slots();
        assertTrue(moved.getAsJsonArray("slots").get(index).getAsJsonObject().getAsJsonObject("item").get("empty").getAsBoolean());
        assertEquals(other + count, count(moved, "birch_log", otherFrom, otherTo));
        call("minecraft_close_menu", "{}");
    }

    /** Screen class/title/size; the widget tree with paths and bounds; slots with GUI coordinates and container indices. */
    @Test
    void guiReadsScreenWidgetsAndSlots() throws Exception {
        open("stick");
        JsonObject screen = call("minecraft_gui_screen", "{}");
        assertEquals(INVENTORY, screen.get("class").getAsString());
        assertEquals("Crafting", screen.get("title").getAsString());
        assertEquals(List.of(427, 240, 2), List.of(screen.get("width").getAsInt(), screen.get("height").getAsInt(), screen.get("gui_scale").getAsInt()));
        assertTrue(screen.get("container").getAsBoolean());

        JsonArray widgets = call("minecraft_gui_widgets", "{}").getAsJsonArray("widgets");
        assertEquals(1, widgets.size());
        JsonObject button = widgets.get(0).getAsJsonObject();
        assertEquals(List.of("vanilla/0", "button", "Recipe Book"), List.of(button.get("path").getAsString(), button.get("kind").getAsString(), button.get("title").getAsString()));
        assertEquals(List.of(229, 98, 20, 18), List.of(button.get("x").getAsInt(), button.get("y").getAsInt(), button.get("width").getAsInt(), button.get("height").getAsInt()));
        // click_x is the button's centre: 229 + 20 / 2 = 239.
        assertEquals(239, button.get("click_x").getAsDouble());

        JsonObject slots = slots();
        assertEquals(List.of(125, 37, 46), List.of(slots.get("gui_left").getAsInt(), slots.get("gui_top").getAsInt(), slots.get("returned").getAsInt()));
        JsonObject hotbar0 = slots.getAsJsonArray("slots").get(36).getAsJsonObject();
        // A slot's click point is its position plus 8 on each axis: 133 + 8 = 141 and 179 + 8 =
        // 187.
        assertEquals(List.of(36, 0, 133, 179, 141, 187), List.of(hotbar0.get("menu_index").getAsInt(), hotbar0.get("container_index").getAsInt(),
                hotbar0.get("x").getAsInt(), hotbar0.get("y").getAsInt(), hotbar0.get("click_x").getAsInt(), hotbar0.get("click_y").getAsInt()));
        // Menu and container numbering differ: menu slot 5 maps to container index 39.
        assertEquals(39, slots.getAsJsonArray("slots").get(5).getAsJsonObject().get("container_index").getAsInt());
        JsonArray occupied = call("minecraft_gui_slots", "{\"include_empty\":false}").getAsJsonArray("slots");
        // With include_empty false, no empty slot is returned.
        assertTrue(occupied.size() > 0 && occupied.toString().contains("minecraft:stick") && !occupied.toString().contains("\"empty\":true"));
        call("minecraft_close_menu", "{}");
    }

    /** Activate presses the recipe-book button (the GUI left moves); a click on a slot picks it up; scroll answers; escape closes. */
    @Test
    void guiInputReachesTheScreen() throws Exception {
        open("diamond");
        JsonObject pressed = call("minecraft_gui_activate", "{\"title_contains\":\"recipe\"}");
        assertEquals("vanilla_onPress", pressed.get("activation").getAsString());
        assertEquals("vanilla/0", pressed.get("selected_path").getAsString());
        JsonObject slots = slots();
        // The recipe book opened beside the inventory, so the GUI's left edge moved from 125 to
        // 202.
        assertEquals(202, slots.get("gui_left").getAsInt());
        JsonObject diamond = slotWith(slots, "diamond", 9);
        // A click at the diamond slot's click point, sent through the screen, picks up the whole
        // stack onto the cursor.
        JsonObject clicked = call("minecraft_gui_click", "{\"x\":" + diamond.get("click_x") + ",\"y\":" + diamond.get("click_y") + "}");
        assertTrue(clicked.get("handled").getAsBoolean());
        JsonObject after = slots();
        assertEquals("minecraft:diamond", after.getAsJsonObject("carried").get("id").getAsString());
        assertEquals(diamond.getAsJsonObject("item").get("count"), after.getAsJsonObject("carried").get("count"));

        JsonObject scrolled = call("minecraft_gui_scroll", "{\"x\":10,\"y\":10,\"vertical\":-2}");
        // The scroll result echoes the screen it reached and the vertical amount sent.
        assertEquals(List.of(INVENTORY, -2.0), List.of(scrolled.get("screen").getAsString(), scrolled.get("vertical").getAsDouble()));
        assertEquals("Unknown key: nokey", callError("minecraft_gui_key", "{\"key\":\"nokey\"}"));
        assertTrue(call("minecraft_gui_key", "{\"key\":\"escape\"}").get("handled").getAsBoolean());
        assertFalse(call("minecraft_gui_screen", "{}").get("open").getAsBoolean());
        // Escape closed the screen, so a second key has no screen to reach.
        assertEquals("No GUI screen is currently open", callError("minecraft_gui_key", "{\"key\":\"escape\"}"));
    }

    /** Selectors: path exact; title and class case-insensitive substrings; all must hold; occurrence past the matches and no selector refused. */
    @Test
    void guiSelectorRules() throws Exception {
        open("stick");
        assertEquals(1, call("minecraft_gui_activate", "{\"path\":\"vanilla/0\"}").get("matched").getAsInt());
        // Title and class matching ignore case in both the selector and the widget text.
        assertEquals(1, call("minecraft_gui_activate", "{\"title_contains\":\"RECIPE b\"}").get("matched").getAsInt());
        assertEquals(1, call("minecraft_gui_activate", "{\"class_contains\":\"COMPONENTS.bUTTON\"}").get("matched").getAsInt());
        assertEquals(1, call("minecraft_gui_activate", "{\"path\":\"vanilla/0\",\"title_contains\":\"book\",\"class_contains\":\"button\"}").get("matched").getAsInt());
        // Paths must match exactly; vanilla, a prefix of vanilla/0, matches nothing.
        assertEquals("GUI selector matched 0 widgets; occurrence=0", callError("minecraft_gui_activate", "{\"path\":\"vanilla\"}"));
        // Selectors combine with AND: the button's class does not contain screen, so nothing
        // matches.
        assertEquals("GUI selector matched 0 widgets; occurrence=0", callError("minecraft_gui_activate", "{\"title_contains\":\"recipe\",\"class_contains\":\"screen\"}"));
        // occurrence counts from 0, so 1 is past the single match.
        assertEquals("GUI selector matched 1 widgets; occurrence=1", callError("minecraft_gui_activate", "{\"title_contains\":\"recipe\",\"occurrence\":1}"));
        assertEquals("Provide path, title_contains or class_contains", callError("minecraft_gui_activate", "{}"));
        call("minecraft_close_menu", "{}");
    }
}
