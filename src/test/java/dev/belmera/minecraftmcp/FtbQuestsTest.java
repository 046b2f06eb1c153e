/*
 * Writes a small quest book as JSON into the game's config folder and checks that the FTB Quests
 * tools read it together with the player's progress, that the book opens as an FTB Library screen
 * the generic GUI tools can list and click, and how caller-given hex ids are parsed. setUp clears
 * the inventory and writes the file, give adds items and waits for the expected total, and cleanUp
 * deletes the file and closes menus after each test, so the next test starts with no book.
 */
package dev.belmera.minecraftmcp;

import static dev.belmera.minecraftmcp.TestClient.call;
import static dev.belmera.minecraftmcp.TestClient.callError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** FTB Quests: quest book tools and the book as an FTB Library screen, read and driven by the GUI tools. */
class FtbQuestsTest {
    /**
     * Both tests write BOOK here and cleanUp deletes it; with the file absent, the status tool
     * reports no client data loaded.
     */
    private static final Path FILE = TestClient.GAME_DIR.resolve("config/ftbquests.json");
    /**
     * Expected ids, in the 16-digit upper-case form the tools return for the lower-case ids in
     * BOOK.
     */
    private static final String WOOD = "A200000000000001", TOOLS = "A200000000000002", LOGS = "A300000000000001", PLANKS = "A300000000000002";
    /**
     * Planks depends on Logs and the hidden Stash depends on Planks; the Logs reward is already
     * claimed.
     */
    private static final String BOOK = """
            {"groups":[{"id":"a100000000000001","title":"Start","chapters":[
             {"id":"a200000000000001","title":"Wood","filename":"wood","quests":[
              {"id":"a300000000000001","title":"Logs","description":["Chop a tree."],
               "tasks":[{"id":"a400000000000001","item":"minecraft:oak_log","count":4}],
               "rewards":[{"id":"a500000000000001","item":"minecraft:stick","count":2,"claimed":true}]},
              {"id":"a300000000000002","title":"Planks","x":2,"dependencies":["a300000000000001"],
               "tasks":[{"id":"a400000000000002","item":"minecraft:oak_planks","count":8}]},
              {"id":"a300000000000003","title":"Stash","x":4,"hidden":true,"dependencies":["a300000000000002"],
               "tasks":[{"id":"a400000000000003","item":"minecraft:diamond"}]}]},
             {"id":"a200000000000002","title":"Tools","filename":"tools","quests":[
              {"id":"a300000000000004","title":"Bench","tasks":[{"id":"a400000000000004","item":"minecraft:crafting_table"}]}]}]}]}
            """;

    @AfterEach
    void cleanUp() throws Exception {
        Files.deleteIfExists(FILE);
        call("minecraft_close_menu", "{}");
    }

    @Test
    void questBookReadWithProgressAndOpenedAsFtbScreen() throws Exception {
        Files.deleteIfExists(FILE);
        // With the file deleted first, the tools report no client data and refuse to list
        // chapters.
        assertFalse(call("minecraft_ftbquests_status", "{}").get("client_data_loaded").getAsBoolean());
        assertEquals("FTB Quests client data is not loaded", callError("minecraft_ftbquests_chapters", "{}"));

        setUp();
        // Four logs meet the Logs task, while three planks leave Planks at 3 of 8.
        give("oak_log", 4, 4);
        give("oak_planks", 3, 3);
        JsonObject status = call("minecraft_ftbquests_status", "{}");
        assertTrue(status.get("client_data_loaded").getAsBoolean() && status.get("player_data_available").getAsBoolean());

        JsonObject chapters = call("minecraft_ftbquests_chapters", "{}");
        assertEquals("[\"" + WOOD + "\",\"" + TOOLS + "\"]", chapters.getAsJsonArray("groups").get(0).getAsJsonObject().get("chapter_ids").toString());
        assertTrue(tab(chapters, 0).get("selected").getAsBoolean());
        assertEquals("A100000000000001", tab(chapters, 0).get("group_id").getAsString());

        String args = "{\"chapter_id\":\"" + WOOD + "\"";
        assertEquals(2, call("minecraft_ftbquests_quests", args + "}").get("returned").getAsInt());
        // The hidden Stash quest is listed only when include_hidden is set.
        assertEquals(3, call("minecraft_ftbquests_quests", args + ",\"include_hidden\":true}").get("returned").getAsInt());

        JsonObject logs = call("minecraft_ftbquests_quest", "{\"quest_id\":\"" + LOGS + "\"}");
        assertTrue(logs.get("completed").getAsBoolean());
        assertEquals("[\"Chop a tree.\"]", logs.get("description").toString());
        JsonObject reward = logs.getAsJsonArray("rewards").get(0).getAsJsonObject();
        assertTrue(reward.get("claimed").getAsBoolean());
        assertEquals(2, reward.getAsJsonObject("item").get("count").getAsInt());
        JsonObject planks = call("minecraft_ftbquests_quest", "{\"quest_id\":\"" + PLANKS + "\"}");
        // Planks has started, and its only dependency, Logs, is complete.
        assertTrue(planks.get("started").getAsBoolean() && !planks.get("completed").getAsBoolean());
        assertTrue(planks.get("dependencies_complete").getAsBoolean());
        assertEquals(LOGS, planks.getAsJsonArray("dependencies").get(0).getAsJsonObject().get("id").getAsString());
        JsonObject task = planks.getAsJsonArray("tasks").get(0).getAsJsonObject();
        assertEquals(3, task.get("progress").getAsInt());
        assertEquals("3/8", task.get("progress_text").getAsString());
        assertEquals("minecraft:oak_planks", task.getAsJsonObject("item").get("id").getAsString());

        // Five more planks bring the total to eight and complete Planks; the hidden Stash then
        // counts among the quests returned without include_hidden.
        give("oak_planks", 5, 8);
        assertEquals(3, call("minecraft_ftbquests_quests", args + "}").get("returned").getAsInt());

        // With no object_id the whole quest book is opened.
        assertEquals("quest_book", call("minecraft_ftbquests_open", "{}").get("target").getAsString());
        assertTrue(call("minecraft_gui_screen", "{}").get("ftb_library").getAsBoolean());
        String widgets = call("minecraft_gui_widgets", "{\"kind\":\"buttons\"}").get("widgets").toString();
        for (String title : new String[]{"Wood", "Tools", "Logs", "Planks", "Stash"}) assertTrue(widgets.contains("\"title\":\"" + title + "\""), title);
        assertTrue(widgets.contains("\"source\":\"ftb_library\""), widgets);
        // Activating the Tools chapter button goes through the FTB widget's click handler, which
        // selects the second tab and shows its Bench quest.
        assertEquals("ftb_onClicked", call("minecraft_gui_activate", "{\"title_contains\":\"Tools\"}").get("activation").getAsString());
        chapters = call("minecraft_ftbquests_chapters", "{}");
        assertTrue(!tab(chapters, 0).get("selected").getAsBoolean() && tab(chapters, 1).get("selected").getAsBoolean());
        assertTrue(call("minecraft_gui_widgets", "{\"kind\":\"buttons\"}").get("widgets").toString().contains("\"title\":\"Bench\""));
    }

    @Test
    void hexIdRules() throws Exception {
        setUp();
        // Surrounding spaces, a 0x prefix and dashes are ignored, and lower-case digits are
        // accepted.
        assertEquals(PLANKS, call("minecraft_ftbquests_quest", "{\"quest_id\":\" 0xa300-0000-0000-0002 \"}").get("id").getAsString());
        // An upper-case 0X prefix is accepted as well, and opening a quest reports its id as the
        // target.
        assertEquals(PLANKS, call("minecraft_ftbquests_open", "{\"object_id\":\"0Xa3000000-00000002\"}").get("target").getAsString());
        assertEquals("Invalid FTB Quests hex id: a3g", callError("minecraft_ftbquests_quest", "{\"quest_id\":\"a3g\"}"));
        // Seventeen digits are one more than the sixteen an id has, so this is refused even though
        // every digit is hex.
        assertEquals("Invalid FTB Quests hex id: 1FFFFFFFFFFFFFFFF", callError("minecraft_ftbquests_open", "{\"object_id\":\"1FFFFFFFFFFFFFFFF\"}"));
        // A chapter id given as a quest id is reported as an unknown quest.
        assertEquals("Unknown FTB Quests quest: " + WOOD, callError("minecraft_ftbquests_quest", "{\"quest_id\":\"" + WOOD + "\"}"));
        assertEquals("Unknown FTB Quests chapter: ff", callError("minecraft_ftbquests_quests", "{\"chapter_id\":\"ff\"}"));
    }

    private static void setUp() throws Exception {
        call("minecraft_close_menu", "{}");
        TestClient.onClient(() -> {
            // Empties slots 0 to 40 on the client thread, so item counts, and with them quest
            // progress, start from zero.
            for (int slot = 0; slot < 41; slot++) TestClient.MINECRAFT.player.getInventory().setItem(slot, ItemStack.EMPTY);
            return null;
        });
        Files.writeString(FILE, BOOK);
    }

    private static void give(String item, int count, int total) throws InterruptedException {
        TestClient.type("/give @s minecraft:" + item + " " + count);
        var type = BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:" + item));
        // Waits until the client-side count equals total, the expected amount after this give, not
        // the amount given.
        TestClient.await(item, () -> TestClient.onClient(() -> TestClient.MINECRAFT.player.getInventory().countItem(type)) == total);
    }

    private static JsonObject tab(JsonObject chapters, int index) {
        return chapters.getAsJsonArray("tabs").get(index).getAsJsonObject();
    }
}
