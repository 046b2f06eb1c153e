/*
 * Drives the mod's tools through TestClient against a live client and checks their effects in the
 * game: view angles and crosshair targets, timed key-hold tasks, hotbar selection and recipe
 * placement. Each test begins with enter, which closes screens, cancels every task and teleports
 * to a spot of its own, so held keys or open menus from an earlier test do not carry over. The
 * helpers read player state, inventory counts and task status back through the same tools.
 */
package dev.belmera.minecraftmcp;

import static dev.belmera.minecraftmcp.TestClient.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import org.junit.jupiter.api.Test;

/** Look, control + tasks, hotbar, place recipe, and the task rules they rest on. */
class ControlTest {
    /**
     * Turns the checked IOException into an unchecked one so tool reads fit inside lambdas such as
     * the await conditions here and in GuiTest.
     */
    static JsonObject read(String tool, String args) {
        try {
            return call(tool, args);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Closes screens, cancels tasks and typed-teleports the player to (x, -60, z). */
    static void enter(double x, double z) throws Exception {
        call("minecraft_close_menu", "{}");
        // Cancelling first releases keys still held by earlier tasks, which would otherwise keep
        // moving the player after the teleport.
        call("minecraft_cancel_all", "{}");
        type("/tp @s " + x + " -60 " + z);
        // The typed command does not take effect at once, so this polls until the reported x
        // equals the requested one exactly.
        await("tp", () -> read("minecraft_player_state", "{}").getAsJsonObject("position").get("x").getAsDouble() == x);
    }

    private static double z() {
        return read("minecraft_player_state", "{}").getAsJsonObject("position").get("z").getAsDouble();
    }

    private static String status(JsonObject task) {
        return read("minecraft_task_status", "{\"task_id\":\"" + task.get("task_id").getAsString() + "\"}").get("status").getAsString();
    }

    /**
     * Sums the counts of every inventory slot holding the item id, so a stack split over several
     * slots is counted in full.
     */
    private static int count(String item) {
        int count = 0;
        for (JsonElement slot : read("minecraft_inventory", "{}").getAsJsonArray("slots")) {
            if (slot.getAsJsonObject().get("id").getAsString().equals(item)) count += slot.getAsJsonObject().get("count").getAsInt();
        }
        return count;
    }

    private static boolean held(String flag) {
        return read("minecraft_player_state", "{}").get(flag).getAsBoolean();
    }

    @Test
    void lookAtCoordinatesAndAnglesMovesTheCrosshair() throws Exception {
        enter(70.5, 70.5);
        type("/setblock 72 -59 70 minecraft:diamond_ore");
        // From 70.5, 70.5 the target centre lies 2 blocks along +x and 0 along z, so the yaw must
        // be -90, the angle that faces +x.
        call("minecraft_look_at", "{\"x\":72.5,\"y\":-58.5,\"z\":70.5}");
        JsonObject state = call("minecraft_player_state", "{}");
        assertEquals(-90, state.get("yaw").getAsFloat(), 1e-3);
        // The expected pitch treats the eye as 0.12 above the target centre over a horizontal
        // distance of 2, so it is the angle of atan2(0.12, 2) in degrees, positive meaning down.
        assertEquals(-Math.toDegrees(Math.atan2(-0.12, 2)), state.get("pitch").getAsFloat(), 1e-3);
        await("ore under the crosshair", () -> read("minecraft_crosshair_target", "{}").toString().contains("diamond_ore"));
        JsonObject target = call("minecraft_crosshair_target", "{}");
        assertEquals("block", target.get("type").getAsString());
        assertEquals(72, target.getAsJsonObject("position").get("x").getAsInt());
        // The ray travels toward +x, so it enters the ore block at x 72 through its west face.
        assertEquals("west", target.get("face").getAsString());

        call("minecraft_look_at", "{\"yaw\":200,\"pitch\":90}");
        state = call("minecraft_player_state", "{}");
        // Yaw 200 comes back wrapped into the -180..180 range: 200 - 360 = -160.
        assertEquals(-160, state.get("yaw").getAsFloat(), 1e-3);
        assertEquals(90, state.get("pitch").getAsFloat(), 1e-3);
        await("grass under the crosshair", () -> read("minecraft_crosshair_target", "{}").toString().contains("grass_block"));
        target = call("minecraft_crosshair_target", "{}");
        // Pitch 90 looks straight down, onto the top face of the block under the feet at y -61.
        assertEquals(-61, target.getAsJsonObject("position").get("y").getAsInt());
        assertEquals("up", target.get("face").getAsString());
        // An x alone is neither a full coordinate triple nor an angle pair, so the call is
        // refused.
        assertEquals("Provide x/y/z or yaw/pitch", callError("minecraft_look_at", "{\"x\":1}"));
    }

    /** Forward is held for exactly the ticks asked (0.2 blocks a tick), then released; cancel releases it too. */
    @Test
    void controlHoldsKeysForTheTicksAskedAndCancelReleases() throws Exception {
        enter(80.5, 60.5);
        // Yaw 0 and pitch 0 face level along +z, so forward movement shows up in z alone.
        call("minecraft_look_at", "{\"yaw\":0,\"pitch\":0}");
        JsonObject task = call("minecraft_control", "{\"keys\":[\"forward\"],\"duration_ticks\":10}");
        assertEquals("running", task.get("status").getAsString());
        assertEquals("forward", task.getAsJsonArray("keys").get(0).getAsString());
        assertEquals("running", status(task));
        assertTrue(call("minecraft_list_tasks", "{\"include_finished\":false}").toString().contains(task.get("task_id").getAsString()));
        await("control completed", () -> status(task).equals("completed"));
        ticks(3);
        // Ten ticks from z 60.5 give 60.5 + 10 × 0.2 = 62.5; the three extra ticks check that the
        // player stopped once the key was released.
        assertEquals(62.5, z(), 1e-6);
        assertTrue(call("minecraft_list_tasks", "{}").toString().contains(task.get("task_id").getAsString()));
        // Finished tasks stay in the default listing but drop out when include_finished is false.
        assertFalse(call("minecraft_list_tasks", "{\"include_finished\":false}").toString().contains(task.get("task_id").getAsString()));

        JsonObject longer = call("minecraft_control", "{\"keys\":[\"forward\"],\"duration_ticks\":1200}");
        await("moving", () -> z() > 63);
        assertEquals("cancelled", call("minecraft_cancel_task", "{\"task_id\":\"" + longer.get("task_id").getAsString() + "\"}").get("status").getAsString());
        ticks(2);
        double stopped = z();
        ticks(5);
        // Two ticks after the cancel let the release take effect; z must then stay fixed for five
        // more.
        assertEquals(stopped, z(), 1e-9);
    }

    /** Task rules: duration clamped to 1..1200; overlapping tasks hold the union; cancel releases only its keys; cancel_all; finished or unknown tasks. */
    @Test
    void taskTimingOverlapAndCancelRules() throws Exception {
        enter(84.5, 60.5);
        JsonObject sneak = call("minecraft_control", "{\"keys\":[\"sneak\"],\"duration_ticks\":1200}");
        JsonObject sprint = call("minecraft_control", "{\"keys\":[\"sprint\"],\"duration_ticks\":5000}");
        JsonObject tiny = call("minecraft_control", "{\"keys\":[\"jump\"],\"duration_ticks\":0}");
        // 5000 is clamped down to 1200 and 0 up to 1, the bounds of duration_ticks.
        assertEquals(1200, sprint.get("end_tick").getAsLong() - sprint.get("start_tick").getAsLong());
        assertEquals(1, tiny.get("end_tick").getAsLong() - tiny.get("start_tick").getAsLong());
        await("both held", () -> held("crouching") && held("sprinting"));
        assertEquals("cancelled", call("minecraft_cancel_task", "{\"task_id\":\"" + sneak.get("task_id").getAsString() + "\"}").get("status").getAsString());
        ticks(2);
        assertFalse(held("crouching"));
        assertTrue(held("sprinting"));
        assertEquals("completed", status(tiny));
        // Sneak was cancelled and the one-tick jump has finished, so sprint is the only running
        // task left for cancel_all.
        assertEquals(1, call("minecraft_cancel_all", "{}").get("cancelled").getAsInt());
        assertEquals("cancelled", status(sprint));
        ticks(2);
        assertFalse(held("sprinting"));
        // Cancelling a finished task is not an error: its final status comes back unchanged.
        assertEquals("completed", call("minecraft_cancel_task", "{\"task_id\":\"" + tiny.get("task_id").getAsString() + "\"}").get("status").getAsString());
        assertEquals("Unknown task_id: nope", callError("minecraft_cancel_task", "{\"task_id\":\"nope\"}"));
        assertEquals("Unknown task_id: nope", callError("minecraft_task_status", "{\"task_id\":\"nope\"}"));
    }

    @Test
    void selectHotbarChangesSlotAndSendsThePacket() throws Exception {
        enter(88.5, 60.5);
        for (int slot : new int[]{2, 6}) {
            call("minecraft_select_hotbar", "{\"slot\":" + slot + "}");
            assertEquals(slot, call("minecraft_inventory", "{}").get("selected_hotbar_slot").getAsInt());
            // The newest packet on the client connection must equal a packet built for the same
            // slot.
            assertEquals(new ServerboundSetCarriedItemPacket(slot), onClient(() -> {
                var sent = MINECRAFT.player.connection.sentPackets;
                return sent.get(sent.size() - 1);
            }));
        }
        assertEquals("slot must be between 0 and 8", callError("minecraft_select_hotbar", "{\"slot\":9}"));
        assertEquals(6, call("minecraft_inventory", "{}").get("selected_hotbar_slot").getAsInt());
    }

    /** Place recipe: a running task, completed on the tick after the grid changed, failed on the 21st tick when it did not (3x3 recipe); task_status_changed events; the result taken. */
    @Test
    void placeRecipeCompletesOnGridChangeAndFailsOtherwise() throws Exception {
        enter(76.5, 80.5);
        int logs = count("minecraft:oak_log");
        int planksBefore = count("minecraft:oak_planks");
        type("/give @s minecraft:oak_log 1");
        await("log given", () -> count("minecraft:oak_log") == logs + 1);
        // The player inventory's crafting grid is 2x2: the planks recipe fits it, the chest recipe
        // does not.
        call("minecraft_open_inventory", "{}");
        // Only journal events with a sequence number after this one are read below.
        long since = call("minecraft_event_journal", "{\"limit\":1}").get("latest_seq").getAsLong();
        JsonObject planks = call("minecraft_place_recipe", "{\"recipe_id\":\"minecraft:oak_planks\"}");
        assertEquals("running", planks.get("status").getAsString());
        JsonObject cancelled = call("minecraft_place_recipe", "{\"recipe_id\":\"minecraft:chest\"}");
        // A chest task cancelled right away must later report cancelled and, going by the list
        // asserted below, adds no task_status_changed event.
        call("minecraft_cancel_task", "{\"task_id\":\"" + cancelled.get("task_id").getAsString() + "\"}");
        JsonObject chest = call("minecraft_place_recipe", "{\"recipe_id\":\"minecraft:chest\"}");
        // A placement task waits 20 ticks for the grid to change before it fails.
        assertEquals(20, chest.get("end_tick").getAsLong() - chest.get("start_tick").getAsLong());
        await("chest task failed", () -> status(chest).equals("failed"));
        List<String> events = new ArrayList<>();
        for (JsonElement element : call("minecraft_event_journal", "{\"since_seq\":" + since + "}").getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject(), data = event.getAsJsonObject("data");
            if (event.get("type").getAsString().equals("task_status_changed"))
                events.add(data.get("task_id").getAsString() + "=" + data.get("status").getAsString() + "@" + event.get("client_tick"));
        }
        // Planks complete on the tick after their start, the chest fails on the tick after its
        // end, and these two are the only status events in the window.
        assertEquals(List.of(planks.get("task_id").getAsString() + "=completed@" + (planks.get("start_tick").getAsLong() + 1),
                chest.get("task_id").getAsString() + "=failed@" + (chest.get("end_tick").getAsLong() + 1)), events);
        assertEquals("completed", status(planks));
        assertEquals("cancelled", status(cancelled));
        assertEquals("Unknown recipe: minecraft:nothing", callError("minecraft_place_recipe", "{\"recipe_id\":\"minecraft:nothing\"}"));
        // Quick-moving menu slot 0, the crafting result, takes the crafted planks: one log gives
        // four and is used up, leaving grid slot 1 empty.
        call("minecraft_click_slot", "{\"slot\":0,\"click_type\":\"quick_move\"}");
        assertEquals(planksBefore + 4, count("minecraft:oak_planks"));
        assertEquals(logs, count("minecraft:oak_log"));
        assertTrue(call("minecraft_menu", "{}").getAsJsonArray("slots").get(1).getAsJsonObject().getAsJsonObject("item").get("empty").getAsBoolean());
        call("minecraft_close_menu", "{}");
    }
}
