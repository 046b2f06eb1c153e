// Stand-in for FTB Quests: the client entry points; the quest book is read from config/ftbquests.json.
package dev.ftb.mods.ftbquests.client;

import dev.ftb.mods.ftbquests.quest.TeamData;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.fml.loading.FMLPaths;

public final class FTBQuestsClient {
    private static ClientQuestFile file;
    private static String stamp = "";

    private FTBQuestsClient() {}

    public static boolean isClientDataLoaded() {
        return getClientQuestFile() != null;
    }

    // Re-read when the file appears, changes or goes away (path and last-modified time).
    public static ClientQuestFile getClientQuestFile() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("ftbquests.json");
        long modified = path.toFile().lastModified();
        if (!stamp.equals(path + "@" + modified)) {
            file = modified == 0 ? null : ClientQuestFile.load(path);
            stamp = path + "@" + modified;
        }
        return file;
    }

    public static LocalPlayer getClientPlayer() {
        return Minecraft.getInstance().player;
    }

    public static TeamData getClientPlayerData() {
        LocalPlayer player = getClientPlayer();
        return player == null ? null : new TeamData(player);
    }

    public static void openGui() {
        getClientQuestFile().openBook();
    }
}
