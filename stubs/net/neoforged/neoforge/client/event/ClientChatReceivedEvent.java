// Stand-in for NeoForge: posted when chat arrives from the server.
package net.neoforged.neoforge.client.event;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private static final UUID NIL = new UUID(0L, 0L);
    /**
     * The message is final with no setter in this stub, whereas NeoForge lets handlers replace the
     * message through setMessage.
     */
    private final Component message;
    private final UUID sender;

    /**
     * Unlike NeoForge, no bound chat type is taken or kept, so there is no getBoundChatType.
     */
    public ClientChatReceivedEvent(Component message, UUID sender) {
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() {
        return message;
    }

    public UUID getSender() {
        return sender;
    }

    public boolean isSystem() {
        return sender.equals(NIL);
    }

    public static class Player extends ClientChatReceivedEvent {
        private final PlayerChatMessage playerChatMessage;

        public Player(Component message, PlayerChatMessage playerChatMessage, UUID sender) {
            super(message, sender);
            this.playerChatMessage = playerChatMessage;
        }

        public PlayerChatMessage getPlayerChatMessage() {
            return playerChatMessage;
        }
    }

    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(message, NIL);
            this.overlay = overlay;
        }

        public boolean isOverlay() {
            return overlay;
        }
    }
}
