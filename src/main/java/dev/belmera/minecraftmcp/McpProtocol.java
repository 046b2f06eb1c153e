/*
 * Implements a JSON-RPC 2.0 dispatcher for the Model Context Protocol: each request object is
 * checked, routed by its method name to initialize, ping, tool or resource handlers, and wrapped
 * as a success or error response. Requests without an id are treated as notifications and get no
 * response. Tool failures are returned as normal results flagged isError, while protocol faults
 * become JSON-RPC error codes. Every non-null response then passes through the event journal, and
 * only tool calls and resource reads mark those updates as delivered to the model.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Set;

public final class McpProtocol {
	public static final String LATEST_PROTOCOL = "2025-11-25";
	/**
	 * Immutable set of versions the server accepts from a client; any other requested version is
	 * answered with LATEST_PROTOCOL.
	 */
	public static final Set<String> SUPPORTED_PROTOCOLS = Set.of(LATEST_PROTOCOL, "2025-06-18", "2025-03-26");

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * One registry per protocol instance, used for both listing and calling tools.
	 */
	private final ToolRegistry tools = new ToolRegistry();

	public JsonObject handle(final JsonObject request) {
		final JsonObject response = this.handleInternal(request);
		// The method is read again here, apart from handleInternal, because that result has no
		// method field. A missing or non-primitive method gives "", which counts as not
		// model-visible.
		String method = request.has("method") && request.get("method").isJsonPrimitive()
			? request.get("method").getAsString()
			: "";
		// Only tool calls and resource reads are shown to the model, so only they consume pending updates.
		final boolean modelVisible = "tools/call".equals(method) || "resources/read".equals(method);
		// A null response means a notification was handled, and nothing is sent back.
		if (response != null) EventJournal.attachToResponse(response, modelVisible);
		return response;
	}

	private JsonObject handleInternal(final JsonObject request) {
		// A request carrying "id": null still has the key, so id is JsonNull rather than null and
		// it is answered, not treated as a notification.
		final JsonElement id = request.has("id") ? request.get("id") : null;
		try {
			// A missing or different jsonrpc value is rejected with -32600 before the method is
			// even looked at.
			if (!request.has("jsonrpc") || !"2.0".equals(request.get("jsonrpc").getAsString()))
				return error(id, -32600, "Invalid Request: jsonrpc must be 2.0", null);
			if (!request.has("method")) return error(id, -32600, "Invalid Request: method is required", null);
			final String method = request.get("method").getAsString();
			final JsonObject params = request.has("params") && request.get("params").isJsonObject()
				? request.getAsJsonObject("params")
				: new JsonObject();

			// Notifications are handled only after validation, so a malformed notification still
			// gets an error response with a null id.
			if (id == null) {
				this.handleNotification(method, params);
				return null;
			}

			return switch (method) {
				case "initialize" -> success(id, this.initialize(params));
				case "ping" -> success(id, new JsonObject());
				case "tools/list" -> success(id, this.tools.listTools());
				case "tools/call" -> success(id, this.callTool(params));
				case "resources/list" -> success(id, this.listResources());
				case "resources/read" -> success(id, this.readResource(params));
				default -> error(id, -32601, "Method not found: " + method, null);
			};
		} catch (final IllegalArgumentException exception) {
			// Handlers throw IllegalArgumentException for bad or missing params, so that case maps
			// to -32602 Invalid params and its message goes to the client.
			return error(id, -32602, exception.getMessage(), null);
		} catch (final Throwable throwable) {
			MinecraftMcpMod.LOGGER.error("Unhandled MCP protocol error", throwable);
			// Any other failure is logged with its stack trace and reported as -32603, with the
			// throwable's toString attached as data.detail.
			return error(id, -32603, "Internal error", JsonUtil.object("detail", throwable.toString()));
		}
	}

	private JsonObject initialize(final JsonObject params) {
		final String requested = JsonUtil.string(params, "protocolVersion", LATEST_PROTOCOL);
		// Worked example: a client asking for "2024-11-05" is not in the set, so it is answered
		// with the latest version. A client that omits protocolVersion also gets the latest.
		final String negotiated = SUPPORTED_PROTOCOLS.contains(requested) ? requested : LATEST_PROTOCOL;
		return JsonUtil.object(
			"protocolVersion", negotiated,
			"capabilities", JsonUtil.object(
				"tools", JsonUtil.object("listChanged", false),
				"resources", JsonUtil.object("subscribe", false, "listChanged", false)
			),
			"serverInfo", JsonUtil.object(
				"name", "minecraft-mcp-neoforge",
				"title", "Minecraft MCP for NeoForge",
				"version", MinecraftMcpMod.VERSION
			),
			"instructions", "Control the currently running Minecraft client. Start with minecraft_status and observation tools. Every tool response contains one small contextUpdate text block. Always inspect contextUpdate.userMessages first: these are priority messages typed by the local user in Minecraft chat while you were working. Obey them as live steering and acknowledge or answer with minecraft_send_chat when appropriate. userMessages are delivered independently of the observation-event limit and are consume-on-delivery, so displayed messages are not repeated on the next tool request. pendingUpdates are also compact and consume-on-delivery. Full retained history, including already displayed user messages, is non-consuming and can be fetched with explicit limits through minecraft_event_journal or GET /events?since_seq=<seq>&limit=<1..4096>. The context field only references separate routes. On a new chat, read the durable handoff once via minecraft_memory_context, minecraft://context or GET /context; it is intentionally not repeated in every response. Read and maintain modpack/world knowledge with minecraft_notes, minecraft://notes or GET /notes. Identical observation events are collapsed and occurrences is their real repeat count. Use minecraft_event_settings to list, disable or re-enable noisy event types; changes persist in minecraft_mcp.json. Before acting, inspect player state, inventory, target blocks or the open menu. For GUIs, call minecraft_gui_screen, then minecraft_gui_widgets or minecraft_gui_slots. Prefer minecraft_gui_activate by widget path/title/class; use coordinate clicking only as fallback. When FTB Quests is installed, prefer minecraft_ftbquests_chapters/quests/quest/open over guessing from pixels. minecraft_java_eval_safe is read-only; minecraft_java_eval compiles unrestricted code in the live JVM and must be treated as destructive. Use short bounded movement/action tasks, wait for or inspect task_id completion, then observe again. minecraft_place_recipe is asynchronous: inspect its task_id and only trust status=completed. Never assume unloaded chunks or unsynchronized server data are visible. Cancel held controls when the goal ends or an error occurs."
		);
	}

	private JsonObject callTool(final JsonObject params) {
		// The name check sits outside the try below, so a missing name becomes a -32602 protocol
		// error rather than an isError tool result.
		if (!params.has("name")) throw new IllegalArgumentException("tools/call requires params.name");
		final String name = params.get("name").getAsString();
		final JsonObject arguments = params.has("arguments") && params.get("arguments").isJsonObject()
			? params.getAsJsonObject("arguments")
			: new JsonObject();
		// Anything the tool throws is turned into a tool result flagged isError, with the deepest
		// cause's message, so the model sees the failure in normal result content.
		try {
			final JsonElement value = this.tools.call(name, arguments);
			return toolResult(value, false);
		} catch (final Throwable throwable) {
			final String message = rootMessage(throwable);
			MinecraftMcpMod.LOGGER.debug("MCP tool {} failed: {}", name, message);
			return toolResult(JsonUtil.object("error", message, "tool", name), true);
		}
	}

	private JsonObject listResources() {
		final JsonArray resources = new JsonArray();
		resources.add(resource("minecraft://status", "Minecraft status", "Connection, screen, MCP endpoint and optional integration status."));
		resources.add(resource("minecraft://snapshot", "Minecraft snapshot", "Player, inventory and crosshair state as one JSON document."));
		resources.add(resource("minecraft://guide", "Agent guide", "Operational rules and visibility limits for controlling Minecraft."));
		resources.add(resource("minecraft://context", "Durable context", "Compact cross-chat handoff, fetched only when needed."));
		resources.add(resource("minecraft://notes", "Durable notes", "Custom modpack mechanics and world notes."));
		return JsonUtil.object("resources", resources);
	}

	private JsonObject readResource(final JsonObject params) throws Exception {
		if (!params.has("uri")) throw new IllegalArgumentException("resources/read requires params.uri");
		final String uri = params.get("uri").getAsString();
		// Status and snapshot are computed through ClientExecutor.call. Context and notes come
		// from PersistentMemory, with notes read using an empty filter and 64 as the limit
		// argument. The guide is a fixed list.
		final JsonElement value = switch (uri) {
			case "minecraft://status" -> ClientExecutor.call(MinecraftSnapshot::status);
			case "minecraft://snapshot" -> ClientExecutor.call(MinecraftSnapshot::fullSnapshot);
			case "minecraft://context" -> PersistentMemory.compactSnapshot();
			case "minecraft://notes" -> PersistentMemory.notesSnapshot("", 64);
			case "minecraft://guide" -> JsonUtil.object("rules", JsonUtil.array(
				"The client can only observe loaded chunks and server-synchronized data.",
				"Use minecraft_scan_blocks before navigating to a target.",
				"Use minecraft_control with short bounded durations, then re-observe.",
				"Cancel tasks before handing control back to the user.",
				"Baritone is optional and is not assumed to be present."
			));
			// An unknown URI throws IllegalArgumentException, which handleInternal reports as
			// -32602.
			default -> throw new IllegalArgumentException("Unknown resource URI: " + uri);
		};
		final JsonArray contents = new JsonArray();
		// The resource body is the value serialized as a JSON string inside a single contents
		// entry.
		contents.add(JsonUtil.object("uri", uri, "mimeType", "application/json", "text", GSON.toJson(value)));
		return JsonUtil.object("contents", contents);
	}

	private void handleNotification(final String method, final JsonObject params) {
		// Only cancellation notifications are acted on, and only by logging the request id. Every
		// other notification is ignored.
		if ("notifications/cancelled".equals(method) && params.has("requestId")) {
			MinecraftMcpMod.LOGGER.debug("MCP client cancelled request {}", params.get("requestId"));
		}
	}

	private JsonObject toolResult(final JsonElement value, final boolean isError) {
		// A null tool value is turned into JSON null so it can still be serialized and wrapped.
		final JsonElement safeValue = value == null ? JsonNull.INSTANCE : value;
		final JsonArray content = new JsonArray();
		content.add(JsonUtil.object("type", "text", "text", GSON.toJson(safeValue)));
		final JsonObject result = JsonUtil.object("content", content, "isError", isError);
		// structuredContent must be an object, so non-objects are wrapped. An array [1,2] becomes
		// {"value":[1,2]}, and a null value becomes {"value":null}. The same value is also given
		// as text in content.
		if (safeValue.isJsonObject()) result.add("structuredContent", safeValue);
		else result.add("structuredContent", JsonUtil.object("value", safeValue));
		return result;
	}

	private static JsonObject resource(final String uri, final String name, final String description) {
		return JsonUtil.object("uri", uri, "name", name, "description", description, "mimeType", "application/json");
	}

	private static JsonObject success(final JsonElement id, final JsonElement result) {
		return JsonUtil.object("jsonrpc", "2.0", "id", id, "result", result);
	}

	private static JsonObject error(final JsonElement id, final int code, final String message, final JsonElement data) {
		final JsonObject error = JsonUtil.object("code", code, "message", message);
		if (data != null) error.add("data", data);
		// The id field is always present. When the request had no id, it is written as JSON null.
		return JsonUtil.object("jsonrpc", "2.0", "id", id == null ? JsonNull.INSTANCE : id, "error", error);
	}

	private static String rootMessage(final Throwable throwable) {
		Throwable current = throwable;
		while (current.getCause() != null) current = current.getCause();
		final String message = current.getMessage();
		// If the root message is null or blank, the exception's toString is used instead, for
		// example "java.lang.NullPointerException".
		return message == null || message.isBlank() ? current.toString() : message;
	}
}
