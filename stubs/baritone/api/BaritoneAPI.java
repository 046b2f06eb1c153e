// Stand-in for Baritone: the API entry point; `goto x y z` and `stop` are accepted, nothing else.
package baritone.api;

import net.minecraft.client.Minecraft;

public final class BaritoneAPI {
    private static final Provider PROVIDER = new Provider();

    private BaritoneAPI() {}

    public static Provider getProvider() {
        return PROVIDER;
    }

    public static final class Provider {
        private final Baritone primary = new Baritone();

        public Baritone getPrimaryBaritone() {
            return primary;
        }
    }

    public static final class Baritone {
        private final CommandManager commandManager = new CommandManager();

        public CommandManager getCommandManager() {
            return commandManager;
        }
    }

    public static final class CommandManager {
        // `goto x y z` moves the player there at once.
        public boolean execute(String command) {
            String[] words = command.trim().split("\\s+");
            if (words.length == 1 && words[0].equals("stop")) return true;
            if (words.length != 4 || !words[0].equals("goto")) return false;
            try {
                Minecraft.getInstance().player.setPos(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                return true;
            } catch (NumberFormatException exception) {
                return false;
            }
        }
    }
}
