// Stand-in for NeoForge: posted when the local user sends a chat line or command from the chat box.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatEvent extends Event implements ICancellableEvent {
    /**
     * Final here; NeoForge lets listeners replace it via setMessage.
     */
    private final String message;

    public ClientChatEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
