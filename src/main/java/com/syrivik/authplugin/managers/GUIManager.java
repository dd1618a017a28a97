/*
 * Builds chest-style menus for account registration, login, a virtual keyboard for typing a
 * password and a block-matching captcha, and reacts to clicks in them. The open methods lay out
 * items and record per-player state in three UUID-keyed maps, and handleInventoryClick recognises
 * each menu by its plain-text title and each button by its display name. Keyboard clicks grow a
 * per-player buffer until Confirmar hands it to the auth manager's async register or login call,
 * whose result is brought back onto the server thread to message the player or reopen a menu. The
 * captcha stores the chosen material name, and a click on any block of that material passes it.
 */
package com.syrivik.authplugin.managers;

import com.syrivik.authplugin.Main;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GUIManager {

    private final Main plugin;
    /**
     * Password being typed on the virtual keyboard, one buffer per player; it is reset each time
     * the keyboard opens.
     */
    private final Map<UUID, StringBuilder> tempPasswords = new HashMap<>();
    /**
     * Material name, as given by Material.name(), that a player must click to pass the captcha.
     */
    private final Map<UUID, String> captchaTarget = new HashMap<>();
    /**
     * Which flow the keyboard confirms into: "registro" sends to registration, and any other
     * value, including a missing entry, sends to login.
     */
    private final Map<UUID, String> keyboardContext = new HashMap<>();

    public GUIManager(Main plugin) {
        this.plugin = plugin;
    }

    // ===== Registro GUI =====
    public void openRegisterGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("§aRegistro de Cuenta"));
        fillBorders(inv, Material.LIME_STAINED_GLASS_PANE);

        inv.setItem(11, createItem(Material.BOOK, Component.text("§eEscribir contraseña en chat"),
                "§7Haz click para escribir tu contraseña."));
        inv.setItem(15, createItem(Material.ANVIL, Component.text("§bUsar teclado virtual"),
                "§7Selecciona letras/números con el menú."));
        inv.setItem(13, createItem(Material.PAPER, Component.text("§6Ayuda"),
                "§7Click para ver ayuda sobre la contraseña"));

        player.openInventory(inv);
        playSound(player, Sound.BLOCK_CHEST_OPEN);
    }

    // ===== Login GUI =====
    public void openLoginGUI(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("§6Inicio de Sesión"));
        fillBorders(inv, Material.BLUE_STAINED_GLASS_PANE);

        inv.setItem(11, createItem(Material.BOOK, Component.text("§eIngresar contraseña en chat"),
                "§7Haz click para escribir tu contraseña."));
        inv.setItem(15, createItem(Material.ANVIL, Component.text("§bUsar teclado virtual"),
                "§7Selecciona letras/números con el menú."));
        inv.setItem(13, createItem(Material.PAPER, Component.text("§6Ayuda"),
                "§7Click para ver ayuda sobre login"));

        player.openInventory(inv);
        playSound(player, Sound.BLOCK_NOTE_BLOCK_PLING);
    }

    // ===== Teclado Virtual =====
    public void openVirtualKeyboard(Player player, String context) {
        // The 54-slot menu has six rows: row 0 and row 5 are border, rows 1 to 4 hold the 36 keys,
        // and slots 45, 49 and 53 in the bottom row are then overwritten with the control buttons.
        Inventory inv = Bukkit.createInventory(null, 54, Component.text("⌨ Teclado Virtual"));
        fillBorders(inv, Material.LIGHT_GRAY_STAINED_GLASS_PANE);

        String[][] keys = {
                {"A","B","C","D","E","F","G","H","I"},
                {"J","K","L","M","N","O","P","Q","R"},
                {"S","T","U","V","W","X","Y","Z","0"},
                {"1","2","3","4","5","6","7","8","9"}
        };

        NamedTextColor[] colors = {
                NamedTextColor.AQUA, NamedTextColor.GREEN, NamedTextColor.YELLOW, NamedTextColor.GOLD
        };

        int startSlot = 9;
        for (int r=0;r<keys.length;r++){
            String[] row = keys[r];
            NamedTextColor color = colors[r];
            int slot = startSlot;
            for(String key: row){
                // Guard against spilling into the bottom row (slot 45 and up); with four rows of
                // nine keys the last key lands on slot 44, so it never triggers here.
                if(slot>=inv.getSize()-9) break;
                // Key names carry only a Component color and no § codes, so their plain-text name
                // is just the character itself.
                inv.setItem(slot, createItem(Material.NAME_TAG, Component.text(key,color), "§7Click para añadir a tu contraseña"));
                slot++;
            }
            // Each key row fills one inventory row: slots 9, 18, 27 and 36 onwards.
            startSlot += 9;
        }

        inv.setItem(45, createItem(Material.ORANGE_STAINED_GLASS, Component.text("§cBorrar última"),
                "§7Elimina el último carácter de tu contraseña"));
        inv.setItem(49, createItem(Material.RED_STAINED_GLASS, Component.text("§4Borrar todo"),
                "§7Elimina toda la contraseña escrita"));
        inv.setItem(53, createItem(Material.EMERALD_BLOCK, Component.text("§aConfirmar"),
                "§7Confirma tu contraseña y continúa"));

        tempPasswords.put(player.getUniqueId(), new StringBuilder());
        keyboardContext.put(player.getUniqueId(), context);

        player.openInventory(inv);
        playSound(player, Sound.UI_BUTTON_CLICK);
    }

    // ===== Captcha GUI =====
    public void openCaptchaGUI(Player player){
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("🛡 Verificación Captcha"));

        Material[] materials = {Material.DIAMOND_BLOCK, Material.EMERALD_BLOCK, Material.GOLD_BLOCK, Material.REDSTONE_BLOCK};
        // A decoy drawn below may get the same material as the target, and since the click check
        // compares materials, such a decoy also passes.
        Material target = materials[ThreadLocalRandom.current().nextInt(materials.length)];
        captchaTarget.put(player.getUniqueId(), target.name());

        for(int i=10;i<=16;i++){
            Material randomMat = materials[ThreadLocalRandom.current().nextInt(materials.length)];
            inv.setItem(i, createItem(randomMat, Component.text("§fHaz click aquí"), "§7Selecciona el bloque correcto."));
        }

        // nextInt(10,17) excludes 17, so the correct block replaces one of the seven decoy slots
        // 10 to 16.
        int correctSlot = ThreadLocalRandom.current().nextInt(10,17);
        inv.setItem(correctSlot, createItem(target, Component.text("§aBloque correcto"), "§7Haz click para pasar el captcha."));

        // Borders are drawn last; for 27 slots they cover 0 to 8, 9, 17 and 18 to 26, leaving the
        // decoy slots 10 to 16 intact.
        fillBorders(inv, Material.LIGHT_GRAY_STAINED_GLASS_PANE);

        player.openInventory(inv);
        playSound(player, Sound.BLOCK_NOTE_BLOCK_BASS);
    }

    // ===== Click Handler =====
    public void handleInventoryClick(Player player, InventoryClickEvent event){
        // Titles and item names are compared as plain text, so the § codes inside the Component
        // strings stay in the text and contains() matches on substrings such as "Registro".
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        ItemStack clicked = event.getCurrentItem();
        // Unnamed or empty slots are ignored without cancelling the event; border panes have the
        // name " " and so get past this check.
        if(clicked==null||!clicked.hasItemMeta()||!clicked.getItemMeta().hasDisplayName()) return;
        String name = PlainTextComponentSerializer.plainText().serialize(clicked.getItemMeta().displayName());
        UUID id = player.getUniqueId();

        if(title.contains("Registro") || title.contains("Inicio de Sesión")){
            event.setCancelled(true);
            playSound(player, Sound.UI_BUTTON_CLICK);
            if(name.toLowerCase().contains("chat")){ player.closeInventory(); plugin.getAuthManager().setWaitingForPassword(player, true); player.sendMessage(Component.text("§aEscribe tu contraseña en el chat:")); return;}
            // Reuses the menu title to decide the keyboard context, so the same keyboard serves
            // both registration and login.
            if(name.toLowerCase().contains("teclado")){ openVirtualKeyboard(player, title.contains("Registro")?"registro":"login"); return;}
            if(name.toLowerCase().contains("ayuda")){ player.sendMessage(Component.text("§6Instrucciones: §7Usa teclado virtual o escribe en chat. Evita caracteres especiales.")); playSound(player,Sound.ENTITY_EXPERIENCE_ORB_PICKUP); return;}
        }

        if(title.contains("Teclado Virtual")){
            event.setCancelled(true);
            // Falls back to an empty buffer when the keyboard was not opened through
            // openVirtualKeyboard; the buffer is put back into the map at the end of this branch.
            StringBuilder current = tempPasswords.getOrDefault(id,new StringBuilder());
            String context = keyboardContext.getOrDefault(id,"login");
            playSound(player,Sound.BLOCK_NOTE_BLOCK_XYLOPHONE);

            if(name.contains("Confirmar")){
                player.closeInventory();
                tempPasswords.remove(id);
                keyboardContext.remove(id);
                String pass = current.toString();

                if(context.equals("registro")){
                    // The callback may run off the server thread, so runTask moves the messaging
                    // and menu opening back onto it; on success the player is sent to the login
                    // menu, and on failure back to registration.
                    plugin.getAuthManager().registerAsync(id, player.getName(), pass, (ok,msg)->Bukkit.getScheduler().runTask(plugin,()->{
                        if(ok){ player.sendMessage(Component.text("§a✔ Registro exitoso. Por favor inicia sesión.")); openLoginGUI(player);}
                        else{ player.sendMessage(Component.text("§c✘ Error: "+msg)); openRegisterGUI(player);}
                    }));
                } else {
                    plugin.getAuthManager().loginAsync(player, pass, (ok,msg)->Bukkit.getScheduler().runTask(plugin,()->{
                        if(ok){ player.sendMessage(Component.text("§a¡Has iniciado sesión correctamente!", NamedTextColor.GREEN)); plugin.getAuthManager().setAuthenticated(player,true);}
                        else player.sendMessage(Component.text("§cError: "+msg, NamedTextColor.RED));
                    }));
                }

            } else if(name.contains("Borrar última")){
                // Does nothing when the buffer is already empty, so repeated presses cannot throw.
                if(current.length()>0) current.deleteCharAt(current.length()-1);
            } else if(name.contains("Borrar todo")){
                current.setLength(0);
            } else if(clicked.getType()==Material.NAME_TAG && event.getClickedInventory()==event.getInventory()){
                // Only the menu's keys are name tags; panes and the player's own items add nothing.
                String charClicked = stripColor(name);
                // For example, clicking the yellow "Z" key appends "Z", and a second click on "0"
                // makes the buffer "Z0".
                current.append(charClicked);
            }
            // Only asterisks are echoed, one per character, so a four-character buffer shows
            // "****".
            player.sendMessage(Component.text("§eContraseña: §7"+"*".repeat(current.length())));
            tempPasswords.put(id,current);
        }

        if(title.contains("Captcha")){
            event.setCancelled(true);
            String correct = captchaTarget.get(id);
            // Clicks in the player's own inventory or on a border pane fail the check, and so does
            // any click when no target is stored, because the name is then compared with null;
            // each failure opens a fresh captcha with a new target.
            if(event.getClickedInventory()==event.getInventory() && clicked.getType().name().equals(correct)){
                player.closeInventory();
                player.sendMessage(Component.text("§aCaptcha completado ✔"));
                playSound(player,Sound.ENTITY_PLAYER_LEVELUP);
                captchaTarget.remove(id);
            } else {
                player.closeInventory();
                player.sendMessage(Component.text("§cCaptcha incorrecto. Intenta de nuevo."));
                openCaptchaGUI(player);
            }
        }
    }

    // ===== Helpers =====
    private ItemStack createItem(Material mat, Component name, String lore){
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // Meta can be null, for example for AIR, and the item is then returned with no name or
        // lore.
        if(meta!=null){
            meta.displayName(name);
            meta.lore(Collections.singletonList(Component.text(lore, NamedTextColor.GRAY)));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Removes each § together with the character after it, so "§eA" becomes "A".
     */
    private String stripColor(String input){ return input.replaceAll("§.",""); }

    private void fillBorders(Inventory inv, Material mat){
        for(int i=0;i<inv.getSize();i++){
            // Marks the top and bottom rows and the first and last columns; for 54 slots that is 0
            // to 8, 9, 17, 18, 26, 27, 35, 36, 44 and 45 to 53.
            if(i<9||i%9==0||i%9==8||i>=inv.getSize()-9) inv.setItem(i,createItem(mat,Component.text(" ")," "));
        }
    }

    private void playSound(Player player, Sound sound){
        // Volume and pitch of 1 play the sound unchanged at the player's own position.
        player.playSound(player.getLocation(), sound,1f,1f);
    }
}
