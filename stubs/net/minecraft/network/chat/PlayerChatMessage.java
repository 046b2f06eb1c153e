// Stand-in for Minecraft 1.21.1: a signed player chat message.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {
}
