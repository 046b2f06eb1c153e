/*
 * Forwards NeoForge client events to the mod's runtime and journal. Each post client tick drives
 * ActionRuntime and then ClientObservation. Outgoing chat is noted, and received chat is published
 * unless EventJournal claims it as a known echo. Screen openings are logged by class name and
 * title. Block placements and breaks are published with a key built from the packed position and
 * resulting block id.
 */
package dev.belmera.minecraftmcp;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = MinecraftMcpMod.MOD_ID, value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ActionRuntime.tick(minecraft);
        ClientObservation.tick(minecraft);
    }

    @SubscribeEvent
    public static void onChatSending(ClientChatEvent event) {
        // Recorded with EventJournal, which onChatReceived consults through consumeKnownChatEcho
        // before publishing anything.
        EventJournal.noteLocalUserChat(event.getMessage());
    }

    @SubscribeEvent
    public static void onChatReceived(ClientChatReceivedEvent event) {
        String raw = event.getMessage().getString();
        // For player chat, the signed content replaces the rendered text, so "message" holds the
        // sent text while "display" keeps the formatted line.
        if (event instanceof ClientChatReceivedEvent.Player playerEvent) {
            PlayerChatMessage message = playerEvent.getPlayerChatMessage();
            raw = message.signedContent();
        }
        // When this returns true the message is dropped without publishing any event.
        if (EventJournal.consumeKnownChatEcho(raw)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        String senderName = null;
        // A sender name is resolved only for non-system messages while a level is loaded and that
        // player is in it; otherwise it stays null.
        if (minecraft.level != null && !event.isSystem()) {
            Player sender = minecraft.level.getPlayerByUUID(event.getSender());
            if (sender != null) {
                senderName = sender.getName().getString();
            }
        }
        EventJournal.publish("chat", JsonUtil.object(
                "source", event.isSystem() ? "system" : "player",
                "sender_uuid", event.getSender().toString(),
                "sender_name", senderName,
                "message", raw,
                "display", event.getMessage().getString(),
                "overlay", event instanceof ClientChatReceivedEvent.System system && system.isOverlay()));
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // "from" and "to" are screen class names, null when there is no current screen or the new
        // screen is null.
        EventJournal.publish("screen_changed", JsonUtil.object(
                "from", event.getCurrentScreen() == null ? null : event.getCurrentScreen().getClass().getName(),
                "to", event.getNewScreen() == null ? null : event.getNewScreen().getClass().getName(),
                "title", event.getNewScreen() == null ? null : event.getNewScreen().getTitle().getString()));
    }

    /**
     * Lowest priority plus the cancelled check means only placements that no other handler
     * cancelled are published.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled()) {
            return;
        }
        // A multi-place event publishes one entry per replaced snapshot, taking "before" from the
        // snapshot and "after" from its current state.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                publishPlaced(snapshot.getPos(), snapshot.getState(), snapshot.getCurrentState(), event.getEntity());
            }
        } else {
            publishPlaced(event.getPos(), event.getBlockSnapshot().getState(), event.getPlacedBlock(), event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) {
            return;
        }
        // Uses the same key form as publishPlaced with air as the block, e.g.
        // "block:<packed>:minecraft:air" for a break and "block:<packed>:minecraft:stone" for
        // stone placed at that spot.
        String key = "block:" + event.getPos().asLong() + ":minecraft:air";
        EventJournal.publish("block_broken", JsonUtil.object(
                "source", "server_event",
                "dimension", event.getPlayer().level().dimension().location().toString(),
                "position", JsonUtil.object("x", event.getPos().getX(), "y", event.getPos().getY(), "z", event.getPos().getZ()),
                "before", ClientObservation.block(event.getState()),
                "after", "minecraft:air",
                "by", ClientObservation.actor(event.getPlayer())), key);
    }

    private static void publishPlaced(BlockPos pos, BlockState before, BlockState after, Entity entity) {
        String afterId = BuiltInRegistries.BLOCK.getKey(after.getBlock()).toString();
        EventJournal.publish("block_placed", JsonUtil.object(
                "source", "server_event",
                "position", JsonUtil.object("x", pos.getX(), "y", pos.getY(), "z", pos.getZ()),
                "before", ClientObservation.block(before),
                "after", ClientObservation.block(after),
                "by", ClientObservation.actor(entity)), "block:" + pos.asLong() + ":" + afterId);
    }
}
