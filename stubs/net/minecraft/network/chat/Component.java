// Stand-in for Minecraft 1.21.1: chat text; only plain literal text is modelled.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return new Component() {
            @Override
            public String getString() {
                return text;
            }
        };
    }
}
