// Stand-in for Minecraft 1.21.1: the client's flat world (bedrock -64, dirt -63..-62, grass -61), its block entities, entities and recipes.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final RecipeManager recipeManager = new RecipeManager();

    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        // Minecraft gives VOID_AIR outside the build height, not plain AIR.
        if (y < getMinBuildHeight() || y >= getMaxBuildHeight()) return Blocks.AIR.defaultBlockState();
        BlockState state = blocks.get(pos.asLong());
        if (state != null) return state;
        return (y == -64 ? Blocks.BEDROCK : y <= -62 ? Blocks.DIRT : y == -61 ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState();
    }

    /** Sets the block; a chest gets a fresh chest block entity, any other block drops the one there. */
    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos.asLong(), state);
        blockEntities.remove(pos.asLong());
        // Only a chest gets a block entity; in Minecraft any block with one, such as a furnace,
        // makes it.
        if (state.getBlock() == Blocks.CHEST) blockEntities.put(pos.asLong(), new ChestBlockEntity(pos.immutable()));
    }

    /** Chunks within 8 chunks of the spawn chunk are loaded. */
    public boolean hasChunkAt(BlockPos pos) {
        // Fixed around the origin, chunks -8 to 8 each way, so x from -128 to 143; in Minecraft
        // loaded chunks follow the player.
        return Math.abs(pos.getX() >> 4) <= 8 && Math.abs(pos.getZ() >> 4) <= 8;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public List<Entity> getEntities(Entity except, AABB area) {
        return entities.stream().filter(entity -> entity != except && entity.getBoundingBox().intersects(area)).toList();
    }

    public List<AbstractClientPlayer> players() {
        return entities.stream().filter(AbstractClientPlayer.class::isInstance).map(AbstractClientPlayer.class::cast).toList();
    }

    public Player getPlayerByUUID(UUID uuid) {
        return players().stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }
}
