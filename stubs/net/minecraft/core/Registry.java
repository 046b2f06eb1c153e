// Stand-in for Minecraft 1.21.1: an id <-> value registry.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    Set<ResourceLocation> keySet();

    /**
     * Always the minecraft namespace here; Minecraft parses a full id.
     */
    static <T, V extends T> V register(Registry<T> registry, String path, V value) {
        ((MappedRegistry<T>) registry).put(ResourceLocation.withDefaultNamespace(path), value);
        return value;
    }
}
