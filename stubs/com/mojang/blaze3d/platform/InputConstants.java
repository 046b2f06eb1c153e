// Stand-in for Mojang's Blaze3D input constants: keyboard keys by name with their GLFW codes.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(-1);
    private static final Map<String, Key> KEYS = new HashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) add(String.valueOf(c), 'A' + (c - 'a'));
        for (char c = '0'; c <= '9'; c++) add(String.valueOf(c), c);
        add("space", 32);
        add("escape", 256);
        add("enter", 257);
        add("tab", 258);
        add("backspace", 259);
        add("right", 262);
        add("left", 263);
        add("down", 264);
        add("up", 265);
        for (int f = 1; f <= 12; f++) add("f" + f, 289 + f);
    }

    private InputConstants() {
    }

    private static void add(String name, int code) {
        KEYS.put("key.keyboard." + name, new Key(code));
    }

    /**
     * Names outside this table give UNKNOWN in this stub, unlike Minecraft, whose getKey throws
     * IllegalArgumentException for an unknown key name.
     */
    public static Key getKey(String name) {
        return KEYS.getOrDefault(name, UNKNOWN);
    }

    public static final class Key {
        private final int value;

        private Key(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
