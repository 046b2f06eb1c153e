// Stand-in for Minecraft 1.21.1: the client's connection, with a stand-in server that echoes chat and runs a few commands on the next tick.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final List<Runnable> incoming = new ArrayList<>();
    public final List<Packet<?>> sentPackets = new ArrayList<>();

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void send(Packet<?> packet) {
        sentPackets.add(packet);
    }

    /** The server echoes the message as signed player chat. */
    public void sendChat(String message) {
        LocalPlayer player = minecraft.player;
        incoming.add(() -> NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.Player(
                Component.literal("<" + player.getName().getString() + "> " + message), new PlayerChatMessage(message), player.getUUID())));
    }

    /** The server runs the command (given without its slash) and answers with system chat. */
    public void sendCommand(String command) {
        incoming.add(() -> NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(Component.literal(runCommand(command)), false)));
    }

    /** Delivers what the server sent since the last tick. */
    public void tick() {
        List<Runnable> due = new ArrayList<>(incoming);
        incoming.clear();
        due.forEach(Runnable::run);
    }

    private String runCommand(String command) {
        String[] args = command.trim().split("\\s+");
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        String name = player.getName().getString();
        try {
            // Only these seven commands exist here, with plain numbers for coordinates; vanilla
            // also takes a minecraft: prefix, ~ and ^ coordinates and block state properties.
            switch (args[0]) {
                case "setblock" -> {
                    BlockPos pos = new BlockPos(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
                    level.setBlock(pos, lookup(BuiltInRegistries.BLOCK, args[4]).defaultBlockState());
                    return "Changed the block at " + pos.toShortString();
                }
                case "give" -> {
                    self(args[1], name);
                    ItemStack stack = new ItemStack(lookup(BuiltInRegistries.ITEM, args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 1);
                    String given = stack.getCount() + " [" + stack.getHoverName().getString() + "]";
                    player.getInventory().add(stack);
                    return "Gave " + given + " to " + name;
                }
                case "item" -> {
                    if (!args[1].equals("replace") || !args[2].equals("block") || !args[6].startsWith("container.") || !args[7].equals("with")) break;
                    BlockPos pos = new BlockPos(Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]));
                    ItemStack stack = new ItemStack(lookup(BuiltInRegistries.ITEM, args[8]), args.length > 9 ? Integer.parseInt(args[9]) : 1);
                    ((Container) level.getBlockEntity(pos)).setItem(Integer.parseInt(args[6].substring("container.".length())), stack);
                    return "Replaced a slot at " + pos.toShortString() + " with " + stack.getCount() + " [" + stack.getHoverName().getString() + "]";
                }
                case "summon" -> {
                    Entity entity = lookup(BuiltInRegistries.ENTITY_TYPE, args[1]).create(level);
                    entity.setPos(Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]));
                    level.addEntity(entity);
                    return "Summoned new " + entity.getName().getString();
                }
                case "tp" -> {
                    self(args[1], name);
                    player.setPos(Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]));
                    return "Teleported " + name + " to " + player.getX() + ", " + player.getY() + ", " + player.getZ();
                }
                case "damage" -> {
                    self(args[1], name);
                    float amount = Float.parseFloat(args[2]);
                    // Subtracts straight from health, with none of the armor reduction vanilla
                    // /damage applies.
                    player.setHealth(player.getHealth() - amount);
                    return "Applied " + amount + " damage to " + name;
                }
                case "say" -> {
                    return "[" + name + "] " + command.trim().substring(3).trim();
                }
                default -> {
                }
            }
        } catch (RuntimeException exception) {
            // Bad arguments read as an incomplete command.
        }
        // Every failure gets this one reply, where vanilla names the error, such as an unknown
        // item or no player found.
        return "Unknown or incomplete command";
    }

    private static void self(String target, String name) {
        // Only @s or the player's own name; vanilla also accepts @p, @a and other selectors.
        if (!target.equals("@s") && !target.equals(name)) throw new IllegalArgumentException("No player was found");
    }

    private static <T> T lookup(Registry<T> registry, String id) {
        T value = registry.get(ResourceLocation.parse(id));
        if (value == null) throw new IllegalArgumentException("Unknown id " + id);
        return value;
    }
}
