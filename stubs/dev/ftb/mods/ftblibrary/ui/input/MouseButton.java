// Stand-in for FTB Library: mouse buttons, by GLFW button number.
package dev.ftb.mods.ftblibrary.ui.input;

public enum MouseButton {
    LEFT, RIGHT, MIDDLE, BACK, NEXT;

    public static MouseButton get(int button) {
        return values()[button];
    }
}
