/*
 * Drives the plug-in the way players do, through the stub server's join, click and chat. Each
 * check reads the lines a StubPlayer records, which are menu titles with their named slots and
 * messages, or reads the rows in auth.db. The tests cover table creation, the register menu,
 * registering and logging in with the virtual keyboard or by chat, the login menu after a restart,
 * and the captcha menu.
 */
package com.syrivik.authplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrivik.stubs.StubPlayer;
import java.util.Arrays;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

/** The jobs a player reaches through the menus and the chat. */
class PluginTest extends ServerTest {

    @Test
    void enablingCreatesTheTables() throws Exception {
        start();
        assertEquals(List.of("accounts", "failed_attempts", "recovery_tokens"),
                sql("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name"));
    }

    @Test
    void newPlayerGetsTheRegisterMenu() throws Exception {
        start();
        StubPlayer steve = server.join("Steve");
        // Only slots with named items appear in the menu line, so 11, 13 and 15 are the menu's
        // only named items.
        assertEquals("menu Registro de Cuenta | 11=Escribir contraseña en chat | 13=Ayuda | 15=Usar teclado virtual", lastMenu(steve));
    }

    @Test
    void registerWithTheKeyboard() throws Exception {
        start();
        StubPlayer steve = server.join("Steve");
        // Slot 15 opens the keyboard. The name tag "K" sits in Steve's inventory slot 0; with the
        // 54-slot keyboard, click 54 maps to that item.
        steve.inventory.setItem(0, item(Material.NAME_TAG, "K"));
        server.click("Steve", 15);
        // Neither a border pane nor the player's own name tag is a key; nor is an item without a name.
        server.click("Steve", 0);
        server.click("Steve", 54);
        plugin.getGUIManager().handleInventoryClick(steve,
                new InventoryClickEvent(new InventoryView(steve.openMenu()), steve.inventory, item(Material.DIAMOND_BLOCK, null), steve));
        for (char key : "J2AB".toCharArray()) clickItem("Steve", String.valueOf(key));
        server.click("Steve", 53);
        // Every single-character item name in the first keyboard menu is taken as a key; the 36
        // keys must be 0 to 9 and A to Z, each exactly once.
        String keyboard = steve.received.stream().filter(line -> line.startsWith("menu ⌨")).findFirst().orElseThrow();
        List<String> keys = Arrays.stream(keyboard.split(" \\| "))
                .map(item -> item.replaceFirst("^\\d+=", "")).filter(key -> key.length() == 1).sorted().toList();
        assertEquals(Arrays.asList("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".split("")), keys);
        List<String> account = sql("SELECT uuid, password_hash FROM accounts");
        assertEquals(1, account.size());
        assertTrue(account.get(0).startsWith(steve.getUniqueId() + "|$2a$"));
        // The stored hash matches "J2AB" and not a password containing K, which proves that the
        // ignored clicks typed nothing.
        assertTrue(BCrypt.checkpw("J2AB", account.get(0).split("\\|")[1]));
        assertTrue(lastMenu(steve).startsWith("menu Inicio de Sesión"));

        StubPlayer alex = server.join("Alex");
        // Three characters fall below the minimum of 4, so the register menu reopens and the
        // account count stays at 1.
        typeOnKeyboard("Alex", "ABC");
        assertReceived(alex, "✘ Error: Contraseña demasiado corta (min 4).");
        assertTrue(lastMenu(alex).startsWith("menu Registro de Cuenta"));
        assertEquals(1, sql("SELECT uuid FROM accounts").size());
    }

    @Test
    void loginWithTheKeyboard() throws Exception {
        start();
        StubPlayer steve = server.join("Steve");
        // The first typing registers ABCD1, which opens the login menu, and the second typing is a
        // wrong login.
        typeOnKeyboard("Steve", "ABCD1");
        typeOnKeyboard("Steve", "ABCD9");
        assertReceived(steve, "Error: Contraseña incorrecta. Intentos: 1");
        assertFalse(plugin.getAuthManager().isLogged(steve));

        // Joining again replaces the StubPlayer, so the received lines start empty and the player
        // gets the login menu.
        steve = server.join("Steve");
        typeOnKeyboard("Steve", "ABCD1");
        assertReceived(steve, "¡Has iniciado sesión correctamente!");
        assertTrue(plugin.getAuthManager().isAuthenticated(steve));
    }

    @Test
    void registeredPlayerGetsTheLoginMenuAfterARestart() throws Exception {
        start();
        server.join("Steve");
        typeOnKeyboard("Steve", "ABCD1");
        // The server is set to null so that the after-each step does not stop it a second time.
        // The new server uses the same folder, so auth.db survives.
        server.stop();
        server = null;

        start();
        assertTrue(lastMenu(server.join("Steve")).startsWith("menu Inicio de Sesión"));
    }

    @Test
    void registerAndLoginByChat() throws Exception {
        start();
        StubPlayer alex = server.join("Alex");
        // Slot 11 asks for the password by chat, and the message is cancelled instead of being
        // broadcast.
        server.click("Alex", 11);
        server.chat("Alex", "hola1234");
        assertReceived(alex, "✔ Registrado correctamente.");
        assertEquals(1, sql("SELECT uuid FROM accounts").size());

        alex = server.join("Alex");
        server.click("Alex", 11);
        server.chat("Alex", "hola1234");
        assertReceived(alex, "✔ Login correcto.");
        assertTrue(plugin.getAuthManager().isLogged(alex));
        assertFalse(alex.received.contains("<Alex> hola1234"));

        // Once logged in, Alex's chat is no longer taken as a password and is broadcast as usual.
        server.chat("Alex", "hola a todos");
        assertReceived(alex, "<Alex> hola a todos");
    }

    @Test
    void captchaPassesOnTheRightBlockAndReopensOnAWrongClick() throws Exception {
        start();
        StubPlayer steve = server.join("Steve");
        plugin.getGUIManager().openCaptchaGUI(steve);
        // Slot 0 is not the right block, so the message is sent and the captcha menu reopens.
        server.click("Steve", 0);
        assertReceived(steve, "Captcha incorrecto. Intenta de nuevo.");
        assertTrue(lastMenu(steve).startsWith("menu 🛡 Verificación Captcha"));
        // A block of the right kind that the player carries is no answer.
        steve.inventory.setItem(0, item(steve.openMenu().getItem(slotOf("Steve", "Bloque correcto")).getType(), "Bloque correcto"));
        // With a 27-slot menu, click 27 maps to index 0 of Steve's own inventory, where the copy
        // lies.
        server.click("Steve", 27);
        assertFalse(steve.received.contains("Captcha completado ✔"));

        clickItem("Steve", "Bloque correcto");
        assertReceived(steve, "Captcha completado ✔");
        // Passing the captcha closes the menu.
        assertEquals(null, steve.openMenu());
    }
}
