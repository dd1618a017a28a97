// Stand-in for the Paper server (stubs/), not the real server: a player that prints what it receives.
package com.syrivik.stubs;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class StubPlayer implements Player {
    private final String name;
    private final UUID uuid;
    private volatile Inventory openMenu;
    /** The player's own items, shown below any menu they open. */
    public final Inventory inventory = new Inventory(36, Component.text("Inventario"));
    /** Each line printed for this player, in order: messages, "sound X" and "menu TITLE | SLOT=NAME ...". */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public StubPlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    /** Plain text of a component, without legacy § colour codes. */
    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component).replaceAll("§.", "");
    }

    public Inventory openMenu() {
        return openMenu;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        show(message.replaceAll("§.", ""));
    }

    @Override
    public void sendMessage(Component message) {
        show(plain(message));
    }

    @Override
    public void openInventory(Inventory menu) {
        openMenu = menu;
        StringBuilder line = new StringBuilder("menu " + plain(menu.title()));
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            String itemName = item == null ? "" : plain(item.getItemMeta().displayName());
            if (!itemName.isBlank()) line.append(" | ").append(slot).append('=').append(itemName);
        }
        show(line.toString());
    }

    @Override
    public void closeInventory() {
        openMenu = null;
    }

    @Override
    public Location getLocation() {
        return new Location();
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound " + sound);
    }

    private void show(String line) {
        received.add(line);
        System.out.println("[" + name + "] " + line);
    }
}
