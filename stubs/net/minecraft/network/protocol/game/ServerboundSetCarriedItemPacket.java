// Stand-in for Minecraft 1.21.1: tells the server which hotbar slot is selected.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSetCarriedItemPacket(int getSlot) implements Packet<Object> {
}
