// Stand-in for Minecraft 1.21.1: an item stack's data components (none are modelled beyond an empty map).
package net.minecraft.core.component;

public interface DataComponentMap {
    DataComponentMap EMPTY = new DataComponentMap() {
        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "{}";
        }
    };
}
