// Stand-in for the Paper server API (stubs/), not the real server: only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final Inventory clickedInventory;
    private final ItemStack currentItem;
    private final HumanEntity whoClicked;

    public InventoryClickEvent(InventoryView view, Inventory clickedInventory, ItemStack currentItem, HumanEntity whoClicked) {
        this.view = view;
        this.clickedInventory = clickedInventory;
        this.currentItem = currentItem;
        this.whoClicked = whoClicked;
    }

    public InventoryView getView() {
        return view;
    }

    /** The menu the view shows on top. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    /** The menu, or the player's own inventory below it. */
    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public void setCancelled(boolean cancel) {
        // The stand-in moves no items on a click, so there is nothing to undo.
    }
}
