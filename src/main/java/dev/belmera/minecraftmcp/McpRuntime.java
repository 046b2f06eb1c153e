/*
 * Owns the process-wide MCP server lifecycle and the live configuration. Start loads config,
 * starts persistent memory, then, if enabled, starts the HTTP server and registers a shutdown hook
 * that stops it. Event settings can be changed at runtime and are saved through the config.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Locale;

public final class McpRuntime {
	/**
	 * Volatile so that config() and endpoint() see the latest loaded config without taking the
	 * class lock.
	 */
	private static volatile McpConfig config = new McpConfig();
	private static volatile McpHttpServer server;

	private McpRuntime() {
	}

	public static synchronized void start() {
		// A second start while a server is running does nothing.
		if (server != null) return;
		config = McpConfig.load();
		PersistentMemory.start();
		// Config and persistent memory are loaded before this check, so they are available even
		// when the HTTP server stays off.
		if (!config.enabled) {
			MinecraftMcpMod.LOGGER.info("Minecraft MCP is disabled in config");
			return;
		}
		try {
			final McpHttpServer created = new McpHttpServer(config, new McpProtocol());
			created.start();
			// The field is set only after created.start() returns, so a failed start leaves server
			// null and a later start can try again.
			server = created;
			Runtime.getRuntime().addShutdownHook(new Thread(McpRuntime::stop, "minecraft-mcp-shutdown"));
		} catch (final Exception exception) {
			MinecraftMcpMod.LOGGER.error("Could not start Minecraft MCP server", exception);
		}
	}

	public static synchronized void stop() {
		final McpHttpServer current = server;
		// The field is cleared before closing, so endpoint() falls back to config while the old
		// server shuts down.
		server = null;
		if (current != null) current.close();
	}

	public static McpConfig config() {
		return config;
	}

	public static synchronized JsonObject configureEvent(final String action, final String rawType) {
		final String normalizedAction = action.toLowerCase(Locale.ROOT);
		// The type is trimmed and lowercased, so " Chat " and "chat" name the same entry.
		final String type = rawType == null ? "" : rawType.trim().toLowerCase(Locale.ROOT);
		int removed = 0;
		switch (normalizedAction) {
			case "enable" -> {
				if (type.isEmpty()) throw new IllegalArgumentException("event_type is required for enable");
				config.disabledEventTypes.remove(type);
				config.save();
			}
			case "disable" -> {
				if (type.isEmpty()) throw new IllegalArgumentException("event_type is required for disable");
				config.disabledEventTypes.add(type);
				config.save();
				// Disabling also drops already queued updates of that type, and the count is
				// reported as removed_pending.
				removed = EventJournal.removePending(type);
			}
			case "list" -> {
			}
			default -> throw new IllegalArgumentException("action must be list, enable or disable");
		}
		return JsonUtil.object(
			"action", normalizedAction,
			"event_type", type.isEmpty() ? null : type,
			"enabled", type.isEmpty() ? null : config.isEventEnabled(type),
			"removed_pending", removed,
			"disabled_event_types", new ArrayList<>(config.disabledEventTypes),
			"known_event_types", EventJournal.knownTypes(),
			"duplicate_window_seconds", config.duplicateEventWindowSeconds,
			"config_saved", !"list".equals(normalizedAction)
		);
	}

	public static String endpoint() {
		final McpHttpServer current = server;
		if (current != null) return current.endpoint();
		final String host = config.host.contains(":") ? "[" + config.host + "]" : config.host;
		return "http://" + host + ":" + config.port + "/mcp";
	}
}
