// Stand-in for the Minecraft 1.21.1 client's start: plays the game's and the loader's part for the mod.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import dev.belmera.minecraftmcp.ClientEvents;
import dev.belmera.minecraftmcp.MinecraftMcpMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Main {
    private Main() {
    }

    /** {@code --gameDir DIR}; standard input is the chat box: a line starting with / is a command, any other line chat. */
    public static void main(String[] args) throws IOException {
        int index = Arrays.asList(args).indexOf("--gameDir");
        Minecraft minecraft = start(Path.of(index >= 0 && index + 1 < args.length ? args[index + 1] : "run"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Minecraft reads no console chat; here each line of standard input is typed chat.
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String text = line.strip();
            if (!text.isEmpty()) minecraft.execute(() -> chat(minecraft, text));
        }
    }

    /** Loads the mod as FML would, joins the flat world as player Dev at 0.5 -60 0.5 and starts the client loop. */
    public static Minecraft start(Path gameDir) throws IOException {
        FMLPaths.setGameDir(gameDir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        BuiltInRegistries.bootstrap();
        Minecraft minecraft = new Minecraft();
        if (Arrays.asList(MinecraftMcpMod.class.getAnnotation(Mod.class).dist()).contains(Dist.CLIENT)) {
            new MinecraftMcpMod();
        }
        if (Arrays.asList(ClientEvents.class.getAnnotation(EventBusSubscriber.class).value()).contains(Dist.CLIENT)) {
            NeoForge.EVENT_BUS.register(ClientEvents.class);
        }
        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer(level, "Dev", new ClientPacketListener(minecraft));
        player.setPos(0.5, -60.0, 0.5);
        level.addEntity(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.gameMode = new MultiPlayerGameMode(minecraft);
        minecraft.run();
        return minecraft;
    }

    /** What the chat box does with a line: ClientChatEvent first, then the command or the chat goes to the server. */
    public static void chat(Minecraft minecraft, String text) {
        // Cancelling or changing ClientChatEvent has no effect here, while NeoForge stops or
        // rewrites the send.
        NeoForge.EVENT_BUS.post(new ClientChatEvent(text));
        if (text.startsWith("/")) minecraft.player.connection.sendCommand(text.substring(1));
        else minecraft.player.connection.sendChat(text);
    }
}
