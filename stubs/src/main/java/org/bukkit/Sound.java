// Stand-in for the Paper server API (stubs/), not the real server: only what the plug-in calls.
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_OPEN, BLOCK_NOTE_BLOCK_BASS, BLOCK_NOTE_BLOCK_PLING, BLOCK_NOTE_BLOCK_XYLOPHONE,
    ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP, UI_BUTTON_CLICK
}
