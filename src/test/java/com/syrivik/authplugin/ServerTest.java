package com.syrivik.authplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrivik.authplugin.managers.AuthManager;
import com.syrivik.stubs.StubPlayer;
import com.syrivik.stubs.StubServer;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in in the stand-in server, in a folder of its own, the way the console drives it. */
abstract class ServerTest {
    @TempDir
    File root;
    StubServer server;
    Main plugin;

    /** Starts the server; each setting is a "key: value" line under auth: in the plug-in's config. */
    void start(String... authSettings) throws Exception {
        File config = new File(root, "plugins/Security/config.yml");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "auth:\n  bcryptLogRounds: 4\n  " + String.join("\n  ", authSettings) + "\n");
        server = new StubServer(root);
        plugin = (Main) server.load();
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
    }

    /** Runs SQL on auth.db; a query's rows come back each as its columns joined by "|". */
    List<String> sql(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(root, "plugins/Security/auth.db"));
             Statement st = c.createStatement()) {
            ResultSet rs = st.execute(sql) ? st.getResultSet() : null;
            while (rs != null && rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    static String lastMenu(StubPlayer player) {
        List<String> lines = player.received.stream().filter(l -> l.startsWith("menu ")).toList();
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    static void assertReceived(StubPlayer player, String line) {
        assertTrue(player.received.contains(line), () -> line + " not in " + player.received);
    }

    /** The slot of the item of that name in the player's open menu. */
    int slotOf(String name, String item) {
        Inventory menu = server.player(name).openMenu();
        for (int slot = 0; slot < menu.getSize(); slot++) {
            if (menu.getItem(slot) != null && StubPlayer.plain(menu.getItem(slot).getItemMeta().displayName()).equals(item)) {
                return slot;
            }
        }
        throw new AssertionError(item + " not in " + lastMenu(server.player(name)));
    }

    void clickItem(String name, String item) {
        server.click(name, slotOf(name, item));
    }

    /** An item as a player may carry it: with meta, and with that name unless it is null. */
    static ItemStack item(Material type, String name) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = new ItemMeta();
        if (name != null) meta.displayName(Component.text(name));
        item.setItemMeta(meta);
        return item;
    }

    /** From the login or register menu: opens the virtual keyboard, types the password and confirms. */
    void typeOnKeyboard(String name, String password) {
        server.click(name, 15);
        for (char key : password.toCharArray()) clickItem(name, String.valueOf(key));
        server.click(name, 53);
    }

    record Reply<T>(T result, String message) {
    }

    /** Calls an AuthManager job and waits for its callback. */
    static <T> Reply<T> call(Consumer<AuthManager.AuthCallback<T>> job) throws Exception {
        CompletableFuture<Reply<T>> reply = new CompletableFuture<>();
        job.accept((result, message) -> reply.complete(new Reply<>(result, message)));
        return reply.get(10, TimeUnit.SECONDS);
    }
}
