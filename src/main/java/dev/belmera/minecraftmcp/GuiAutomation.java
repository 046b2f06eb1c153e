/*
 * Drives whatever Minecraft client screen is open so it can be automated from outside, and returns
 * every result as a Gson JsonObject built through JsonUtil. inspect reports the screen and the
 * window scale. widgets and activate walk the vanilla listener tree under screen.children() and,
 * when the screen is an FTB Library ScreenWrapper, the FTB widget tree reached through getGui; the
 * FTB classes are only touched by reflection and only when they exist. slots lists container slots
 * in screen coordinates, while click, scroll and key pass synthetic mouse and keyboard events
 * straight to the screen's handlers. Every entry point except inspect throws IllegalStateException
 * when no screen is open, and activate may fall back to click at the chosen widget's centre.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class GuiAutomation {
    private GuiAutomation() {}

    /**
     * Unlike the other entry points this tolerates a closed GUI: it then returns open=false with
     * only the window's GUI-scaled size and scale. vanilla_widget_count counts top-level children
     * only, not nested ones.
     */
    public static JsonObject inspect() {
        var client = Minecraft.getInstance();
        var screen = client.screen;
        var result = JsonUtil.object(
                "open", screen != null,
                "gui_width", client.getWindow().getGuiScaledWidth(),
                "gui_height", client.getWindow().getGuiScaledHeight(),
                "gui_scale", client.getWindow().getGuiScale()
        );
        if (screen == null) return result;

        result.addProperty("class", screen.getClass().getName());
        result.addProperty("title", screen.getTitle().getString());
        result.addProperty("width", screen.width);
        result.addProperty("height", screen.height);
        result.addProperty("vanilla_widget_count", screen.children().size());
        result.addProperty("container", screen instanceof AbstractContainerScreen<?>);
        result.addProperty("ftb_library", isFtbScreen(screen));
        return result;
    }

    /**
     * Lists widgets in traversal order, vanilla first and then FTB, so a small limit can cut off
     * every FTB widget. maxDepth is clamped to 0..32 and limit to 1..4096; for example a limit of
     * 0 becomes 1 and a depth of 100 becomes 32. A kind of "buttons" or "panels" filters the
     * output, and any other kind, including null mapped to "all", keeps everything.
     */
    public static JsonObject widgets(String kind, int maxDepth, int limit) {
        var screen = requireScreen();
        var normalizedKind = kind == null ? "all" : kind;
        int boundedDepth = Math.max(0, Math.min(32, maxDepth));
        int boundedLimit = Math.max(1, Math.min(4096, limit));
        var widgets = new JsonArray();
        // The set compares by reference, so one widget object reachable from both trees, or
        // through a cycle, is listed once even if its class overrides equals.
        var visited = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        var children = screen.children();

        for (int index = 0; index < children.size() && widgets.size() < boundedLimit; index++) {
            addVanillaWidget(children.get(index), "vanilla/" + index, 0, boundedDepth, normalizedKind, boundedLimit, widgets, visited);
        }

        var ftbRoot = ftbRoot(screen);
        if (ftbRoot != null) {
            addFtbWidget(ftbRoot, "ftb", 0, boundedDepth, normalizedKind, boundedLimit, widgets, visited);
        }
        return JsonUtil.object("screen", screen.getClass().getName(), "kind", normalizedKind, "returned", widgets.size(), "widgets", widgets);
    }

    /**
     * Non-container screens get an empty slot list with container=false instead of an error. Slot
     * x and y are relative to the container's GUI origin, so the origin is added; with gui_left
     * 100 and slot.x 8, x is 108 and click_x is 116, the centre of the 16-pixel cell.
     */
    public static JsonObject slots(boolean includeEmpty) {
        var screen = requireScreen();
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) {
            return JsonUtil.object("screen", screen.getClass().getName(), "container", false, "slots", new JsonArray());
        }

        var slots = new JsonArray();
        int left = containerScreen.getGuiLeft();
        int top = containerScreen.getGuiTop();
        var menuSlots = containerScreen.getMenu().slots;
        for (int menuIndex = 0; menuIndex < menuSlots.size(); menuIndex++) {
            Slot slot = menuSlots.get(menuIndex);
            // Skipping empty slots leaves gaps in menu_index, because it stays the slot's position
            // in the menu's full list.
            if (!includeEmpty && !slot.hasItem()) continue;
            int slotX = left + slot.x;
            int slotY = top + slot.y;
            // may_pickup is false whenever no player exists, before the slot is even asked.
            slots.add(JsonUtil.object(
                    "menu_index", menuIndex,
                    "container_index", slot.getContainerSlot(),
                    "x", slotX,
                    "y", slotY,
                    "width", 16,
                    "height", 16,
                    "click_x", slotX + 8,
                    "click_y", slotY + 8,
                    "may_pickup", Minecraft.getInstance().player != null && slot.mayPickup(Minecraft.getInstance().player),
                    "item", MinecraftSnapshot.itemStack(slot.getItem())
            ));
        }
        return JsonUtil.object(
                "screen", screen.getClass().getName(),
                "container", true,
                "container_id", containerScreen.getMenu().containerId,
                "gui_left", left,
                "gui_top", top,
                "returned", slots.size(),
                "slots", slots,
                "carried", MinecraftSnapshot.itemStack(containerScreen.getMenu().getCarried())
        );
    }

    /**
     * Every non-blank selector must match: path exactly, title and class as case-insensitive
     * substrings. Candidates are gathered with no depth or count limit but along the same paths as
     * widgets, so a path read from widgets output selects the same object here. occurrence picks
     * among the matches in traversal order, 0 being the first.
     */
    public static JsonObject activate(String path, String title, String className, int occurrence, int button, boolean fallbackToClick) {
        var screen = requireScreen();
        if ((path == null || path.isBlank()) && (title == null || title.isBlank()) && (className == null || className.isBlank())) {
            throw new IllegalArgumentException("Provide path, title_contains or class_contains");
        }
        if (occurrence < 0) throw new IllegalArgumentException("occurrence must be non-negative");
        // Direct activation accepts buttons 0..4, while click itself allows 0..8.
        if (button < 0 || button > 4) throw new IllegalArgumentException("button must be between 0 and 4");

        var candidates = new ArrayList<WidgetCandidate>();
        var visited = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        var children = screen.children();
        for (int index = 0; index < children.size(); index++) {
            collectVanilla(children.get(index), "vanilla/" + index, candidates, visited);
        }
        var ftbRoot = ftbRoot(screen);
        if (ftbRoot != null) collectFtb(ftbRoot, "ftb", candidates, visited);

        var matched = candidates.stream()
                .filter(candidate -> matchesSelector(candidate, path, title, className))
                .toList();
        // The message carries the match count so a caller can choose a valid occurrence.
        if (occurrence >= matched.size()) {
            throw new IllegalArgumentException("GUI selector matched " + matched.size() + " widgets; occurrence=" + occurrence);
        }
        var selected = matched.get(occurrence);
        boolean handled;
        String method;
        // Prefer the widget's own activation API; a synthetic click at its centre is the last resort.
        if (selected.value() instanceof AbstractButton vanillaButton && button == 0) {
            // Only a left click uses onPress; another button on a vanilla button fails the FTB
            // check below and reaches the coordinate fallback or the exception.
            vanillaButton.onPress();
            handled = true;
            method = "vanilla_onPress";
        } else if (isInstance("dev.ftb.mods.ftblibrary.ui.Button", selected.value())) {
            // The int button is turned into FTB Library's MouseButton through its static get, and
            // that object is passed to the widget's onClicked.
            var mouseButton = ReflectionUtil.invokeStatic("dev.ftb.mods.ftblibrary.ui.input.MouseButton", "get", button);
            ReflectionUtil.invoke(selected.value(), "onClicked", mouseButton);
            // Both direct branches report handled=true without asking the widget; only the
            // fallback reports what the screen returned.
            handled = true;
            method = "ftb_onClicked";
        } else if (fallbackToClick) {
            // A single click at the candidate's centre, in the same GUI-scaled coordinates
            // reported by widgets.
            var clickResult = click(selected.centerX(), selected.centerY(), button, 1);
            handled = clickResult.get("handled").getAsBoolean();
            method = "coordinate_fallback";
        } else {
            throw new IllegalStateException("Matched widget has no direct activation API and coordinate fallback is disabled");
        }
        return JsonUtil.object(
                "matched", matched.size(),
                "selected_path", selected.path(),
                "selected_title", selected.title(),
                "selected_class", selected.className(),
                "activation", method,
                "handled", handled,
                "x", selected.x(),
                "y", selected.y(),
                "click_x", selected.centerX(),
                "click_y", selected.centerY()
        );
    }

    /**
     * Moves the pointer first so hover state is current, then sends count press-and-release pairs;
     * count 2 sends four events. handled is true if any one of them was consumed.
     */
    public static JsonObject click(double x, double y, int button, int count) {
        var screen = requireScreen();
        if (button < 0 || button > 8) throw new IllegalArgumentException("button must be between 0 and 8");
        if (count < 1 || count > 3) throw new IllegalArgumentException("count must be between 1 and 3");
        boolean handled = false;
        screen.mouseMoved(x, y);
        for (int index = 0; index < count; index++) {
            // Non-short-circuit |= makes sure the release is still sent after a handled press.
            handled |= screen.mouseClicked(x, y, button);
            handled |= screen.mouseReleased(x, y, button);
        }
        return JsonUtil.object("screen", screen.getClass().getName(), "x", x, "y", y, "button", button, "count", count, "handled", handled);
    }

    /**
     * The scroll amounts are passed on without bounds; the pointer is moved to the scroll position
     * first, as in click.
     */
    public static JsonObject scroll(double x, double y, double horizontal, double vertical) {
        var screen = requireScreen();
        screen.mouseMoved(x, y);
        boolean handled = screen.mouseScrolled(x, y, horizontal, vertical);
        return JsonUtil.object("screen", screen.getClass().getName(), "x", x, "y", y, "horizontal", horizontal, "vertical", vertical, "handled", handled);
    }

    /**
     * Sends a key press, then each character of text as typed input, then the key release, so text
     * arrives between the press and the release.
     */
    public static JsonObject key(String key, int scanCode, int modifiers, String text) {
        var screen = requireScreen();
        // Bare names become keyboard translation keys, lower-cased in the root locale:
        // "Enter" becomes "key.keyboard.enter". Names already starting with "key." pass through
        // unchanged. A null key throws NullPointerException.
        var normalizedKey = key.startsWith("key.") ? key : "key.keyboard." + key.toLowerCase(Locale.ROOT);
        var inputKey = InputConstants.getKey(normalizedKey);
        // The lookup returns UNKNOWN for names it does not know, which is rejected before any
        // event is sent.
        if (inputKey == InputConstants.UNKNOWN) throw new IllegalArgumentException("Unknown key: " + key);
        boolean handled = screen.keyPressed(inputKey.getValue(), scanCode, modifiers);
        if (text != null && !text.isEmpty()) {
            for (int offset = 0; offset < text.length();) {
                int codePoint = text.codePointAt(offset);
                // charTyped takes a single char, so code points outside the BMP are skipped.
                if (Character.isBmpCodePoint(codePoint)) handled |= screen.charTyped((char) codePoint, modifiers);
                // Advances by two chars for a surrogate pair so its low half is not read as a
                // separate code point.
                offset += Character.charCount(codePoint);
            }
        }
        handled |= screen.keyReleased(inputKey.getValue(), scanCode, modifiers);
        return JsonUtil.object("screen", screen.getClass().getName(), "key", normalizedKey, "key_code", inputKey.getValue(), "scan_code", scanCode, "modifiers", modifiers, "handled", handled);
    }

    /**
     * Shared guard for every entry point that needs an open screen.
     */
    private static Screen requireScreen() {
        var screen = Minecraft.getInstance().screen;
        if (screen == null) throw new IllegalStateException("No GUI screen is currently open");
        return screen;
    }

    /**
     * Recursive walk for widgets. A node at maxDepth is still listed, but its children are not. A
     * node that fails the kind filter is still descended into, so "buttons" finds buttons nested
     * inside panels. When a listener is both a button and a container, "button" wins as its kind.
     */
    private static void addVanillaWidget(GuiEventListener listener, String path, int depth, int maxDepth, String kind, int limit, JsonArray output, Set<Object> visited) {
        // The visited check runs before the limit check, so a node reached after the limit is
        // recorded as visited without being listed.
        if (!visited.add(listener) || output.size() >= limit) return;
        boolean button = listener instanceof AbstractButton;
        boolean panel = listener instanceof ContainerEventHandler;
        if (matches(kind, button, panel)) {
            var widget = JsonUtil.object("path", path, "source", "vanilla", "kind", button ? "button" : panel ? "panel" : "listener", "class", listener.getClass().getName(), "depth", depth, "focused", listener.isFocused());
            // Title, bounds, click point and active/visible flags exist only for AbstractWidget;
            // other listeners are listed without them.
            if (listener instanceof AbstractWidget abstractWidget) addWidgetBounds(widget, abstractWidget);
            output.add(widget);
        }
        if (depth < maxDepth && listener instanceof ContainerEventHandler handler) {
            var children = handler.children();
            for (int index = 0; index < children.size() && output.size() < limit; index++) {
                addVanillaWidget(children.get(index), path + "/" + index, depth + 1, maxDepth, kind, limit, output, visited);
            }
        }
    }

    /**
     * FTB counterpart of addVanillaWidget with the same depth, limit and kind rules. All widget
     * data is read reflectively, and results of the wrong type become 0, false or "" through the
     * helpers below. Only Panel instances are descended into, through their getWidgets list.
     */
    private static void addFtbWidget(Object widget, String path, int depth, int maxDepth, String kind, int limit, JsonArray output, Set<Object> visited) {
        if (!visited.add(widget) || output.size() >= limit) return;
        boolean button = isInstance("dev.ftb.mods.ftblibrary.ui.Button", widget);
        boolean panel = isInstance("dev.ftb.mods.ftblibrary.ui.Panel", widget);
        if (matches(kind, button, panel)) {
            int x = intValue(ReflectionUtil.tryInvoke(widget, "getX"));
            int y = intValue(ReflectionUtil.tryInvoke(widget, "getY"));
            int width = intValue(ReflectionUtil.tryInvoke(widget, "getWidth"));
            int height = intValue(ReflectionUtil.tryInvoke(widget, "getHeight"));
            output.add(JsonUtil.object(
                    "path", path,
                    "source", "ftb_library",
                    "kind", button ? "button" : panel ? "panel" : "widget",
                    "class", widget.getClass().getName(),
                    "depth", depth,
                    "title", componentString(ReflectionUtil.tryInvoke(widget, "getTitle")),
                    "x", x,
                    "y", y,
                    "width", width,
                    "height", height,
                    "click_x", x + width / 2.0,
                    "click_y", y + height / 2.0,
                    "enabled", boolValue(ReflectionUtil.tryInvoke(widget, "isEnabled")),
                    "drawn", boolValue(ReflectionUtil.tryInvoke(widget, "shouldDraw")),
                    "mouse_over", boolValue(ReflectionUtil.tryInvoke(widget, "isMouseOver"))
            ));
        }
        if (depth < maxDepth && panel) {
            var children = ReflectionUtil.list(ReflectionUtil.tryInvoke(widget, "getWidgets"));
            for (int index = 0; index < children.size() && output.size() < limit; index++) {
                addFtbWidget(children.get(index), path + "/" + index, depth + 1, maxDepth, kind, limit, output, visited);
            }
        }
    }

    /**
     * Adds a vanilla widget's message as title, its bounds and centre point, and its active and
     * visible flags.
     */
    private static void addWidgetBounds(JsonObject target, AbstractWidget widget) {
        target.addProperty("title", widget.getMessage().getString());
        target.addProperty("x", widget.getX());
        target.addProperty("y", widget.getY());
        target.addProperty("width", widget.getWidth());
        target.addProperty("height", widget.getHeight());
        target.addProperty("click_x", widget.getX() + widget.getWidth() / 2.0);
        target.addProperty("click_y", widget.getY() + widget.getHeight() / 2.0);
        target.addProperty("active", widget.active);
        target.addProperty("visible", widget.visible);
    }

    /**
     * Unlike addVanillaWidget this has no depth, limit or kind filter and records every reachable
     * listener. Listeners that are not AbstractWidget get an empty title and zero bounds, so their
     * centre computes to 0,0.
     */
    private static void collectVanilla(Object value, String path, List<WidgetCandidate> output, Set<Object> visited) {
        if (!visited.add(value)) return;
        String title = value instanceof AbstractWidget widget ? widget.getMessage().getString() : "";
        int x = value instanceof AbstractWidget widget ? widget.getX() : 0;
        int y = value instanceof AbstractWidget widget ? widget.getY() : 0;
        int width = value instanceof AbstractWidget widget ? widget.getWidth() : 0;
        int height = value instanceof AbstractWidget widget ? widget.getHeight() : 0;
        output.add(new WidgetCandidate(value, path, title, value.getClass().getName(), x, y, width, height));
        if (value instanceof ContainerEventHandler handler) {
            var children = handler.children();
            for (int index = 0; index < children.size(); index++) collectVanilla(children.get(index), path + "/" + index, output, visited);
        }
    }

    /**
     * Reflective FTB walk for activate; it recurses only into Panel instances, with the same
     * visited set as the vanilla walk.
     */
    private static void collectFtb(Object value, String path, List<WidgetCandidate> output, Set<Object> visited) {
        if (!visited.add(value)) return;
        output.add(new WidgetCandidate(
                value,
                path,
                componentString(ReflectionUtil.tryInvoke(value, "getTitle")),
                value.getClass().getName(),
                intValue(ReflectionUtil.tryInvoke(value, "getX")),
                intValue(ReflectionUtil.tryInvoke(value, "getY")),
                intValue(ReflectionUtil.tryInvoke(value, "getWidth")),
                intValue(ReflectionUtil.tryInvoke(value, "getHeight"))
        ));
        if (isInstance("dev.ftb.mods.ftblibrary.ui.Panel", value)) {
            var children = ReflectionUtil.list(ReflectionUtil.tryInvoke(value, "getWidgets"));
            for (int index = 0; index < children.size(); index++) collectFtb(children.get(index), path + "/" + index, output, visited);
        }
    }

    /**
     * A null or blank selector is ignored. Titles and class names are lower-cased with the root
     * locale, so "craft" matches a title "Crafting Table" and "button" matches any class name
     * containing "Button".
     */
    private static boolean matchesSelector(WidgetCandidate candidate, String pathSelector, String titleSelector, String classSelector) {
        if (pathSelector != null && !pathSelector.isBlank() && !candidate.path().equals(pathSelector)) return false;
        if (titleSelector != null && !titleSelector.isBlank()
                && !candidate.title().toLowerCase(Locale.ROOT).contains(titleSelector.toLowerCase(Locale.ROOT))) return false;
        return classSelector == null || classSelector.isBlank()
                || candidate.className().toLowerCase(Locale.ROOT).contains(classSelector.toLowerCase(Locale.ROOT));
    }

    /**
     * The switch would throw on a null kind; widgets passes "all" in its place. Any string other
     * than the two named cases, such as "all" or "widgets", matches every node.
     */
    private static boolean matches(String kind, boolean button, boolean panel) {
        return switch (kind) {
            case "buttons" -> button;
            case "panels" -> panel;
            default -> true;
        };
    }

    private static boolean isFtbScreen(Screen screen) {
        return isInstance("dev.ftb.mods.ftblibrary.ui.ScreenWrapper", screen);
    }

    /**
     * Null means there is no FTB tree to walk: either the screen is not an FTB wrapper or getGui
     * gave nothing back.
     */
    private static Object ftbRoot(Screen screen) {
        return isFtbScreen(screen) ? ReflectionUtil.tryInvoke(screen, "getGui") : null;
    }

    /**
     * Checks that the class exists first so screens work without FTB Library. Class.forName with
     * initialize=false loads through this class's loader without running static initialisers.
     */
    private static boolean isInstance(String className, Object value) {
        if (value == null || !ReflectionUtil.classExists(className)) return false;
        try {
            return Class.forName(className, false, GuiAutomation.class.getClassLoader()).isInstance(value);
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Turns a reflective result into an int, with 0 for null or non-numbers.
     */
    private static int intValue(Object value) {
        return value instanceof Number number ? number.intValue() : 0;
    }

    /**
     * Only an actual Boolean true counts; null or any other type is false.
     */
    private static boolean boolValue(Object value) {
        return value instanceof Boolean bool && bool;
    }

    /**
     * Components give their display string, null gives "", and any other object gives its
     * toString.
     */
    private static String componentString(Object value) {
        return value instanceof Component component ? component.getString() : value == null ? "" : value.toString();
    }

    /**
     * Snapshot of one widget for activate; x, y, width and height are whatever the walk read, zero
     * when unavailable, and centerX/centerY use them as the click point.
     */
    private record WidgetCandidate(Object value, String path, String title, String className, int x, int y, int width, int height) {
        double centerX() { return x + width / 2.0; }
        double centerY() { return y + height / 2.0; }
    }
}
