// Stand-in for Minecraft 1.21.1: a block state property over an enum, named in lower case.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    public EnumProperty(String name) {
        super(name);
    }

    @Override
    public String getName(T value) {
        // Lower-cased enum name here; vanilla uses getSerializedName.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
