// Stand-in for the Paper server API (stubs/), not the real server: only what the plug-in calls.
package org.bukkit;

public enum Material {
    ANVIL, BLUE_STAINED_GLASS_PANE, BOOK, DIAMOND_BLOCK, EMERALD_BLOCK, GOLD_BLOCK, LIGHT_GRAY_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, NAME_TAG, ORANGE_STAINED_GLASS, PAPER, REDSTONE_BLOCK, RED_STAINED_GLASS
}
