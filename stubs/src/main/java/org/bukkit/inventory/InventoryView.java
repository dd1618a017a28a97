// Stand-in for the Paper server API (stubs/), not the real server: only what the plug-in calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class InventoryView {
    private final Component title;

    public InventoryView(Component title) {
        this.title = title;
    }

    public Component title() {
        return title;
    }
}
