// Stand-in for Minecraft 1.21.1: a listener with children; mouse input goes to the child under the cursor, keys to the focused one.
package net.minecraft.client.gui.components.events;

import java.util.List;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    default GuiEventListener childAt(double x, double y) {
        return children().stream().filter(child -> child.isMouseOver(x, y)).findFirst().orElse(null);
    }

    @Override
    default boolean mouseClicked(double x, double y, int button) {
        // Only the first child under the cursor is asked; Minecraft offers the click to each child
        // in turn until one takes it, and starts dragging on a left click.
        GuiEventListener child = childAt(x, y);
        if (child == null || !child.mouseClicked(x, y, button)) return false;
        setFocused(child);
        return true;
    }

    @Override
    default boolean mouseReleased(double x, double y, int button) {
        GuiEventListener child = childAt(x, y);
        return child != null && child.mouseReleased(x, y, button);
    }

    @Override
    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        GuiEventListener child = childAt(x, y);
        return child != null && child.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return getFocused() != null && getFocused().keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return getFocused() != null && getFocused().keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean charTyped(char codePoint, int modifiers) {
        return getFocused() != null && getFocused().charTyped(codePoint, modifiers);
    }
}
