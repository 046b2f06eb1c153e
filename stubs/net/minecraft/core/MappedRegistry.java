// Stand-in for Minecraft 1.21.1: the map-backed registry behind BuiltInRegistries.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    /**
     * No freezing here; Minecraft rejects entries after freezing.
     */
    void put(ResourceLocation id, T value) {
        byId.put(id, value);
        ids.put(value, id);
    }

    @Override
    public ResourceLocation getKey(T value) {
        return ids.get(value);
    }

    @Override
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }
}
