// Stand-in for FTB Library: a widget that runs its action when clicked.
package dev.ftb.mods.ftblibrary.ui;

import dev.ftb.mods.ftblibrary.ui.input.MouseButton;
import net.minecraft.network.chat.Component;

public class Button extends Widget {
    private final Runnable action;

    public Button(Component title, int x, int y, int width, int height, Runnable action) {
        super(title, x, y, width, height);
        this.action = action;
    }

    public void onClicked(MouseButton button) {
        action.run();
    }
}
