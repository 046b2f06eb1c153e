// Stand-in for FTB Library: a widget holding child widgets.
package dev.ftb.mods.ftblibrary.ui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class Panel extends Widget {
    public final List<Widget> widgets = new ArrayList<>();

    public Panel(Component title, int x, int y, int width, int height, Widget... children) {
        super(title, x, y, width, height);
        widgets.addAll(List.of(children));
    }

    public List<Widget> getWidgets() {
        return widgets;
    }
}
