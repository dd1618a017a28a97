/*
 * Enables the plug-in by writing the default config, building the account manager and the menu
 * manager, and registering itself for join, inventory-click and chat events. On join, a player
 * whose UUID has an account gets the login menu; any other player gets the register menu. Clicks
 * go straight to the menu manager. Chat is taken as a password only while the account manager
 * marks the player as waiting for one.
 */
package com.syrivik.authplugin;

import com.syrivik.authplugin.managers.AuthManager;
import com.syrivik.authplugin.managers.GUIManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

    private AuthManager authManager;
    private GUIManager guiManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        authManager = new AuthManager(this);
        guiManager = new GUIManager(this);
        // Registration comes after both managers exist, so no handler can run against a null
        // manager.
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        authManager.shutdown();
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public GUIManager getGUIManager() {
        return guiManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (authManager.isRegistered(player.getUniqueId())) {
            guiManager.openLoginGUI(player);
        } else {
            guiManager.openRegisterGUI(player);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            guiManager.handleInventoryClick(player, event);
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!authManager.isWaitingForPassword(player)) return;
        // The message is the password asked for by the menu's chat button: nobody else sees it.
        event.setCancelled(true);
        // The flag is cleared before the password is used, so the player's next chat line is
        // ordinary chat again.
        authManager.setWaitingForPassword(player, false);
        // The same message goes to login when an account exists for the UUID and to register when
        // none does.
        if (authManager.isRegistered(player.getUniqueId())) {
            authManager.login(player, event.getMessage());
        } else {
            authManager.register(player, event.getMessage());
        }
    }
}
