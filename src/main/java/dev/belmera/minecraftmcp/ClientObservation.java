/*
 * Watches the local client player from tick to tick and publishes journal events for changes in
 * vitals, inventory slots and nearby non-air blocks. Each tick goes through tick: with no player
 * or level every snapshot is cleared; a new player UUID or dimension clears them and takes fresh
 * baselines without reporting; otherwise vitals and inventory are compared every fifth tick, and a
 * cube of blocks is compared at the configured interval when that option is on. All snapshots live
 * in static fields shared by these methods, so only one baseline exists at a time. The public
 * helpers block and actor turn a block state or an entity into JSON.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class ClientObservation {
    /**
     * Together with dimension this names whose snapshot the other fields hold; a change in either
     * one discards every baseline.
     */
    private static UUID playerId;
    private static String dimension;
    private static BlockPos blockCenter;
    /**
     * Keys are BlockPos.asLong packed positions and values are block registry ids; air is never
     * stored, so a missing key means air.
     */
    private static Map<Long, String> nearbyBlocks = Map.of();
    /**
     * Each value is "id xcount #hash", where the hash is of the stack's components; empty slots
     * are left out.
     */
    private static Map<Integer, String> inventory = Map.of();
    /**
     * NaN means no baseline yet, and in that case health_before is published as null.
     */
    private static float health = Float.NaN;
    private static int hunger = -1;

    private ClientObservation() {
    }

    public static void tick(Minecraft minecraft) {
        var player = minecraft.player;
        var level = minecraft.level;
        if (player == null || level == null) {
            reset();
            return;
        }

        var currentDimension = level.dimension().location().toString();
        // While playerId is null the equals check fails, so the first tick after a reset always
        // takes a baseline, and it returns before diffing so the baseline itself raises no events.
        if (!player.getUUID().equals(playerId) || !currentDimension.equals(dimension)) {
            reset();
            playerId = player.getUUID();
            dimension = currentDimension;
            baseline(player, level);
            return;
        }

        long tick = ActionRuntime.currentTick();
        // Vitals and inventory are checked on ticks 0, 5, 10 and so on, not every tick.
        if (tick % 5 == 0) {
            observePlayerAndInventory(player);
        }

        var config = McpRuntime.config();
        // The interval must be positive, because a zero divisor in the modulo throws
        // ArithmeticException.
        if (config.observeNearbyBlockChanges && tick % config.observedBlockIntervalTicks == 0) {
            observeBlocks(player, level, config);
        }
    }

    public static JsonObject block(BlockState state) {
        return JsonUtil.object(
            "id", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
            "state", state.toString(),
            "air", state.isAir()
        );
    }

    public static JsonObject actor(Entity entity) {
        if (entity == null) {
            return JsonUtil.object("kind", "unknown");
        }
        var minecraft = Minecraft.getInstance();
        // An entity counts as the local player only when its UUID matches the client's own player.
        boolean local = minecraft.player != null && minecraft.player.getUUID().equals(entity.getUUID());
        return JsonUtil.object(
            "kind", local ? "local_player" : "entity",
            "name", entity.getName().getString(),
            "uuid", entity.getUUID().toString(),
            "entity_id", entity.getId(),
            "type", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString()
        );
    }

    private static void baseline(LocalPlayer player, ClientLevel level) {
        inventory = inventorySnapshot(player.getInventory());
        health = player.getHealth();
        hunger = player.getFoodData().getFoodLevel();
        // With block observation off, blockCenter stays null, so if it is turned on later,
        // observeBlocks takes a snapshot first and reports nothing on that pass.
        if (McpRuntime.config().observeNearbyBlockChanges) {
            blockCenter = player.blockPosition();
            nearbyBlocks = blockSnapshot(level, blockCenter, McpRuntime.config().observedBlockRadius);
        }
    }

    private static void observePlayerAndInventory(LocalPlayer player) {
        // Float values are compared exactly, so any change in health or food level publishes one
        // event carrying both old and new values.
        if (player.getHealth() != health || player.getFoodData().getFoodLevel() != hunger) {
            EventJournal.publish("player_vitals_changed", JsonUtil.object(
                "health_before", Float.isNaN(health) ? null : health,
                "health", player.getHealth(),
                "hunger_before", hunger,
                "hunger", player.getFoodData().getFoodLevel()
            ));
            health = player.getHealth();
            hunger = player.getFoodData().getFoodLevel();
        }

        var current = inventorySnapshot(player.getInventory());
        if (!current.equals(inventory)) {
            var changes = new JsonArray();
            // The key union covers slots that were filled or emptied, so before or after may be
            // null there.
            var slots = new HashSet<>(inventory.keySet());
            slots.addAll(current.keySet());
            for (int slot : slots) {
                var before = inventory.get(slot);
                var after = current.get(slot);
                if (Objects.equals(before, after)) {
                    continue;
                }
                // The item detail always comes from the current inventory, after the change.
                changes.add(JsonUtil.object(
                    "slot", slot,
                    "before", before,
                    "after", after,
                    "item", MinecraftSnapshot.itemStack(player.getInventory().getItem(slot))
                ));
            }
            EventJournal.publish("inventory_changed", JsonUtil.object(
                "selected_hotbar_slot", player.getInventory().selected,
                "changes", changes
            ));
            inventory = current;
        }
    }

    private static void observeBlocks(LocalPlayer player, ClientLevel level, McpConfig config) {
        // With radius 4 and a previous centre at x=10, a step to x=12 is still diffed over the
        // overlap of the two cubes, but a step to x=13 only takes a new snapshot.
        var center = player.blockPosition();
        // Moving more than two blocks on any axis re-baselines instead of diffing.
        if (blockCenter == null
            || Math.abs(center.getX() - blockCenter.getX()) > 2
            || Math.abs(center.getY() - blockCenter.getY()) > 2
            || Math.abs(center.getZ() - blockCenter.getZ()) > 2) {
            blockCenter = center;
            nearbyBlocks = blockSnapshot(level, center, config.observedBlockRadius);
            return;
        }

        var current = blockSnapshot(level, center, config.observedBlockRadius);
        var positions = new HashSet<>(nearbyBlocks.keySet());
        positions.addAll(current.keySet());
        // Only positions inside both the old and the new cube are compared; one that is in just
        // one of them came into or went out of view and did not change.
        positions.removeIf(position -> !inCube(position, blockCenter, config.observedBlockRadius)
            || !inCube(position, center, config.observedBlockRadius));
        var placed = new JsonArray();
        var broken = new JsonArray();
        var changed = new JsonArray();
        int total = 0;
        int placedCount = 0;
        int brokenCount = 0;
        int changedCount = 0;
        boolean truncated = false;
        // Since air is never stored, a null before means placed, a null after means broken, and
        // two different ids mean one block replaced another.
        for (long position : positions) {
            var before = nearbyBlocks.get(position);
            var after = current.get(position);
            if (Objects.equals(before, after)) {
                continue;
            }
            // The key joins the position with the new block id, and a change the journal has
            // recently seen is skipped completely, so it adds to neither the counts nor the total.
            var dedupeKey = "block:" + position + ":" + (after == null ? "minecraft:air" : after);
            if (EventJournal.recentlySeen(dedupeKey)) {
                continue;
            }

            if (before == null) {
                placedCount++;
            } else if (after == null) {
                brokenCount++;
            } else {
                changedCount++;
            }

            // The post-increment lets the first max entries through: with a maximum of 3 and five
            // changes, three are listed, total is 5 and truncated is true, while the per-kind
            // counts include all five.
            if (total++ >= config.maxObservedBlockChangesPerScan) {
                truncated = true;
                continue;
            }

            BlockPos pos = BlockPos.of(position);
            JsonObject value = JsonUtil.object(
                "position", pos(pos),
                "before", before == null ? "minecraft:air" : before,
                "after", after == null ? "minecraft:air" : after,
                "inferred_actor", nearestPlayer(level, pos)
            );
            if (before == null) {
                placed.add(value);
            } else if (after == null) {
                broken.add(value);
            } else {
                changed.add(value);
            }
        }

        if (total > 0) {
            // The last argument joins the centre and the current tick into an identifier for this
            // batch.
            EventJournal.publish("blocks_changed", JsonUtil.object(
                "source", "client_observed",
                "author_attribution", "inferred_only",
                "center", pos(center),
                "radius", config.observedBlockRadius,
                "placed", placed,
                "broken", broken,
                "changed", changed,
                "total", total,
                "placed_count", placedCount,
                "broken_count", brokenCount,
                "changed_count", changedCount,
                "truncated", truncated
            ), "observed-block-batch:" + center.asLong() + ":" + ActionRuntime.currentTick());
        }
        // The baseline moves forward even when nothing was published, so each scan is compared
        // only with the one before it.
        nearbyBlocks = current;
        blockCenter = center;
    }

    private static boolean inCube(long position, BlockPos center, int radius) {
        BlockPos pos = BlockPos.of(position);
        return Math.abs(pos.getX() - center.getX()) <= radius
            && Math.abs(pos.getY() - center.getY()) <= radius
            && Math.abs(pos.getZ() - center.getZ()) <= radius;
    }

    private static Map<Integer, String> inventorySnapshot(Inventory playerInventory) {
        var result = new HashMap<Integer, String>();
        for (int slot = 0; slot < playerInventory.getContainerSize(); slot++) {
            ItemStack stack = playerInventory.getItem(slot);
            if (!stack.isEmpty()) {
                // Because the component hash is in the text, a stack whose data changes while its
                // id and count stay the same still differs from its snapshot.
                result.put(slot, BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount() + " #" + stack.getComponents().hashCode());
            }
        }
        return result;
    }

    private static Map<Long, String> blockSnapshot(ClientLevel level, BlockPos center, int radius) {
        var result = new HashMap<Long, String>();
        // Y is clamped to the level's build range; the max build height is exclusive, hence the
        // minus one. X and Z are not clamped, so radius 4 reads at most 9 × 9 × 9 = 729 block
        // states.
        int minY = Math.max(level.getMinBuildHeight(), center.getY() - radius);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, center.getY() + radius);
        var cursor = new BlockPos.MutableBlockPos();
        for (int x = center.getX() - radius; x <= center.getX() + radius; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - radius; z <= center.getZ() + radius; z++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    if (!state.isAir()) {
                        result.put(cursor.asLong(), BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
                    }
                }
            }
        }
        return result;
    }

    private static JsonObject nearestPlayer(ClientLevel level, BlockPos pos) {
        AbstractClientPlayer nearest = null;
        // The starting value is a squared distance, so only players within 6 blocks of the block's
        // centre count, and a player must be strictly closer than that limit.
        double distance = 36.0;
        for (AbstractClientPlayer candidate : level.players()) {
            // Adding 0.5 measures to the centre of the block rather than to its corner.
            double candidateDistance = candidate.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            if (candidateDistance < distance) {
                nearest = candidate;
                distance = candidateDistance;
            }
        }
        // With no player in range, the actor is reported as unknown.
        if (nearest == null) {
            return JsonUtil.object("kind", "unknown");
        }
        return JsonUtil.object(
            "kind", "nearby_player_inferred",
            "name", nearest.getName().getString(),
            "uuid", nearest.getUUID().toString(),
            "distance", Math.sqrt(distance)
        );
    }

    private static JsonObject pos(BlockPos pos) {
        return JsonUtil.object("x", pos.getX(), "y", pos.getY(), "z", pos.getZ());
    }

    /**
     * Restores every field to its starting state, so the next tick with a player and level takes a
     * baseline again.
     */
    private static void reset() {
        playerId = null;
        dimension = null;
        blockCenter = null;
        nearbyBlocks = Map.of();
        inventory = Map.of();
        health = Float.NaN;
        hunger = -1;
    }
}
