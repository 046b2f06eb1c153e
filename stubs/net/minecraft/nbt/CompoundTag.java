// Stand-in for Minecraft 1.21.1: a compound NBT tag, kept as rendered entries.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class CompoundTag {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public void putString(String key, String value) {
        // Quotes without escaping; the game's string tags escape quotes and backslashes.
        entries.put(key, "\"" + value + "\"");
    }

    public void putInt(String key, int value) {
        entries.put(key, Integer.toString(value));
    }

    public void put(String key, String rendered) {
        entries.put(key, rendered);
    }

    @Override
    public String toString() {
        return entries.entrySet().stream().map(entry -> entry.getKey() + ":" + entry.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}
