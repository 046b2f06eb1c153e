// Stand-in for Minecraft 1.21.1: the client, its own client thread running 20 ticks a second, and the world tick.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.slf4j.Logger;

public class Minecraft {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile Minecraft instance;
    public final Options options = new Options();
    private final Window window = new Window();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;
    private int actionDelay;
    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public volatile Screen screen;
    public volatile MultiPlayerGameMode gameMode;
    public volatile HitResult hitResult;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return isSameThread() ? CompletableFuture.completedFuture(task.get()) : CompletableFuture.supplyAsync(task, tasks::add);
    }

    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Always false in this stub; in Minecraft it is true while a single-player game is paused.
     */
    public boolean isPaused() {
        return false;
    }

    /** Posts ScreenEvent.Opening first; a cancelled event keeps the current screen. Null closes the screen. */
    public void setScreen(Screen newScreen) {
        if (screen == null && newScreen == null) return;
        // Unlike Minecraft, the outgoing screen gets no removed() call, and a replacement screen
        // set on the Opening event is ignored.
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, newScreen)).isCanceled()) return;
        screen = newScreen;
        if (newScreen != null) newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Starts the client thread. */
    public void run() {
        thread = new Thread(() -> {
            long next = System.nanoTime();
            while (true) {
                tick();
                next += 50_000_000L;
                LockSupport.parkNanos(next - System.nanoTime());
            }
        }, "Render thread");
        thread.start();
    }

    /** Queued work, then the world tick, then ClientTickEvent.Post. */
    private void tick() {
        // This stub posts no ClientTickEvent.Pre, and it only logs an exception and ticks on;
        // Minecraft posts Pre first and crashes with a report.
        try {
            for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
            if (player != null && level != null) {
                player.connection.tick();
                tickWorld(player, level);
            }
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        } catch (RuntimeException exception) {
            LOGGER.error("Exception in client tick", exception);
        }
    }

    /** Moves the player by the held keys, recomputes the crosshair, and breaks or places a block every fourth tick. */
    private void tickWorld(LocalPlayer player, ClientLevel level) {
        // Movement is a flat 0.2 blocks a tick with no gravity, collision or jumping, unlike
        // Minecraft's physics.
        double yaw = Math.toRadians(player.getYRot());
        int forward = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
        int strafe = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
        double dx = (-Math.sin(yaw) * forward + Math.cos(yaw) * strafe) * 0.2;
        double dz = (Math.cos(yaw) * forward + Math.sin(yaw) * strafe) * 0.2;
        player.setDeltaMovement(new Vec3(dx, 0.0, dz));
        player.setPos(player.getX() + dx, player.getY(), player.getZ() + dz);
        player.setSprinting(options.keySprint.isDown());
        player.setShiftKeyDown(options.keyShift.isDown());
        hitResult = pick(player, level);
        if (actionDelay > 0) actionDelay--;
        if (actionDelay > 0 || !(hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        BlockPos pos = hit.getBlockPos();
        ItemStack selected = player.getInventory().getSelected();
        if (options.keyAttack.isDown()) {
            // Breaks at once and drops nothing; in survival Minecraft mining takes time set by
            // hardness and tool.
            actionDelay = 4;
            BlockState state = level.getBlockState(pos);
            if (state.getBlock().getDestroySpeed() >= 0.0F
                    && !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(pos, state, player)).isCanceled()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState());
            }
        } else if (options.keyUse.isDown() && selected.getItem() instanceof BlockItem item) {
            actionDelay = 4;
            BlockPos target = pos.relative(hit.getDirection());
            AABB box = new AABB(target.getX(), target.getY(), target.getZ(), target.getX() + 1, target.getY() + 1, target.getZ() + 1);
            if (!level.getBlockState(target).isAir() || player.getBoundingBox().intersects(box)) return;
            BlockState placed = item.getBlock().defaultBlockState();
            if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(new BlockSnapshot(level, target), placed, player)).isCanceled()) return;
            level.setBlock(target, placed);
            selected.shrink(1);
            if (selected.isEmpty()) player.getInventory().setItem(player.getInventory().selected, ItemStack.EMPTY);
        }
    }

    /** Steps the look ray from the eye up to 4.5 blocks: the first entity box or non-air block (with the face entered), else a miss. */
    private static HitResult pick(LocalPlayer player, ClientLevel level) {
        // Any non-air block counts as a full cube, and entities are hit out to 4.5 blocks;
        // Minecraft traces real shapes and by default reaches entities only 3 blocks away.
        Vec3 eye = player.getEyePosition();
        double yaw = Math.toRadians(player.getYRot());
        double pitch = Math.toRadians(player.getXRot());
        double lookX = -Math.sin(yaw) * Math.cos(pitch);
        double lookY = -Math.sin(pitch);
        double lookZ = Math.cos(yaw) * Math.cos(pitch);
        BlockPos previous = BlockPos.containing(eye.x, eye.y, eye.z);
        Vec3 point = eye;
        for (double distance = 0.0; distance <= 4.5; distance += 0.05) {
            point = eye.add(lookX * distance, lookY * distance, lookZ * distance);
            List<Entity> entities = level.getEntities(player, new AABB(point.x, point.y, point.z, point.x, point.y, point.z));
            if (!entities.isEmpty()) return new EntityHitResult(entities.get(0), point);
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (!level.getBlockState(pos).isAir()) return new BlockHitResult(point, face(previous, pos), pos, false);
            previous = pos;
        }
        return BlockHitResult.miss(point, Direction.UP, BlockPos.containing(point.x, point.y, point.z));
    }

    private static Direction face(BlockPos from, BlockPos to) {
        if (from.getX() != to.getX()) return from.getX() < to.getX() ? Direction.WEST : Direction.EAST;
        if (from.getY() != to.getY()) return from.getY() < to.getY() ? Direction.DOWN : Direction.UP;
        if (from.getZ() != to.getZ()) return from.getZ() < to.getZ() ? Direction.NORTH : Direction.SOUTH;
        return Direction.UP;
    }
}
