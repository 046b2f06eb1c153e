/*
 * Registers the mod on the client distribution only, and starting it brings up the MCP runtime.
 */
package dev.belmera.minecraftmcp;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(value = MinecraftMcpMod.MOD_ID, dist = Dist.CLIENT)
public final class MinecraftMcpMod {
	public static final String MOD_ID = "minecraft_mcp";
	public static final String VERSION = "0.1.0";
	public static final Logger LOGGER = LogUtils.getLogger();

	public MinecraftMcpMod() {
		// Starting the runtime from the mod constructor ties the server's lifetime to mod loading.
		McpRuntime.start();
	}
}
