package dev.belmera.minecraftmcp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Settings kept in config/minecraft_mcp.json. Keys missing from the file keep the defaults below.
 */
public final class McpConfig {
    /**
     * Without HTML escaping, characters like < and = are written literally, e.g. in bearerToken.
     * Pretty printing keeps the file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    /**
     * Gson reads and writes these public fields by name, so renaming one makes its old key in
     * existing files ignored.
     */
    public boolean enabled = true;
    // Loopback only unless allowRemoteBind is set.
    public String host = "127.0.0.1";
    public int port = 8765;
    public boolean allowRemoteBind = false;
    public int requestTimeoutMs = 10000;
    public int maxRequestBytes = 1024 * 1024;
    // Empty means no authentication.
    public String bearerToken = "";
    public boolean allowBrowserOrigins = false;
    public Set<String> disabledEventTypes = new LinkedHashSet<>();
    public int duplicateEventWindowSeconds = 5;
    public int eventJournalCapacity = 4096;
    public int maxPendingUpdatesPerResponse = 32;
    public boolean observeNearbyBlockChanges = true;
    public int observedBlockIntervalTicks = 10;
    public int observedBlockRadius = 4;
    public int maxObservedBlockChangesPerScan = 64;
    public int maxScanRadius = 64;
    public int maxResults = 4096;
    public boolean allowSlashCommands = false;
    public boolean allowChat = true;
    public boolean allowBaritoneCommands = true;

    /**
     * Writes the defaults when the file is missing; an unreadable file is logged and the defaults
     * are used.
     */
    public static McpConfig load() {
        Path file = file();
        if (!Files.exists(file)) {
            McpConfig defaults = new McpConfig();
            // A failed save is only logged, so defaults are still returned.
            defaults.save();
            return defaults;
        }
        try {
            McpConfig config = GSON.fromJson(Files.readString(file), McpConfig.class);
            // Gson returns null for an empty file.
            if (config == null) return new McpConfig();
            // An explicit null in the file overrides the field defaults, so they are restored here.
            if (config.bearerToken == null) config.bearerToken = "";
            if (config.disabledEventTypes == null) config.disabledEventTypes = new LinkedHashSet<>();
            return config;
        } catch (IOException | RuntimeException exception) {
            MinecraftMcpMod.LOGGER.error("Could not read " + file + "; using defaults", exception);
            return new McpConfig();
        }
    }

    public void save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            // Writes every field, defaults included, replacing the whole file.
            Files.writeString(file, GSON.toJson(this));
        } catch (IOException exception) {
            MinecraftMcpMod.LOGGER.error("Could not save " + file, exception);
        }
    }

    public boolean isEventEnabled(String type) {
        // Exact, case-sensitive match on the event type.
        return !disabledEventTypes.contains(type);
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("minecraft_mcp.json");
    }
}
