// Stand-in for Minecraft 1.21.1: access to the registries, passed where the game needs a lookup provider.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILTIN = new RegistryAccess() {
    };
}
