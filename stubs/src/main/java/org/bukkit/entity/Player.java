// Stand-in for the Paper server API (stubs/), not the real server: only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.inventory.Inventory;

public interface Player extends HumanEntity {
    UUID getUniqueId();

    String getName();

    void sendMessage(String message);

    void sendMessage(Component message);

    void openInventory(Inventory inventory);

    void closeInventory();

    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
