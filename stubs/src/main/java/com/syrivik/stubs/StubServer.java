// Stand-in for the Paper server (stubs/), not the real server: it loads the plug-in named by plugin.yml,
// runs its tasks and events, and plays the players that a console or a test drives.
package com.syrivik.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StubServer implements Server, BukkitScheduler, PluginManager {
    private final File root;
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    private final AtomicInteger pending = new AtomicInteger();
    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, StubPlayer> players = new ConcurrentHashMap<>();
    private JavaPlugin plugin;

    /** The plug-in's data folder is plugins/NAME/ under root. */
    public StubServer(File root) {
        this.root = root;
        // This replaces any earlier server, which is what lets tests build one StubServer after
        // another; the real Bukkit.setServer throws once a server is set.
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File("."));
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split(" ", 3);
            try {
                switch (words[0]) {
                    case "join" -> server.join(words[1]);
                    case "click" -> server.click(words[1], Integer.parseInt(words[2]));
                    case "chat" -> server.chat(words[1], words[2]);
                    case "" -> { }
                    default -> throw new IllegalArgumentException("unknown verb " + words[0]);
                }
            } catch (RuntimeException ex) {
                System.out.println("? " + ex.getMessage() + " (join NAME, click NAME SLOT, chat NAME TEXT, stop)");
            }
        }
        server.stop();
    }

    /** Loads the plug-in that plugin.yml on the classpath names, and enables it. */
    public JavaPlugin load() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(root, "plugins/" + name));
        runTask(plugin, plugin::onEnable);
        await();
        return plugin;
    }

    /** Waits for running tasks, stops the repeating ones and disables the plug-in. */
    public void stop() throws InterruptedException {
        await();
        timers.shutdownNow();
        runTask(plugin, plugin::onDisable);
        await();
        mainThread.shutdown();
        workers.shutdown();
        workers.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Waits until every task queued on the main thread or the workers has run, with those they queued. */
    public void await() {
        while (pending.get() > 0) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public StubPlayer join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StubPlayer player = new StubPlayer(name, uuid);
        players.put(name, player);
        fire(new PlayerJoinEvent(player));
        return player;
    }

    /** Clicks the slot of the menu that the player has open; the slots after the menu's are the player's own inventory. */
    public void click(String name, int slot) {
        StubPlayer player = player(name);
        Inventory menu = player.openMenu();
        if (menu == null) throw new IllegalArgumentException(name + " has no menu open");
        Inventory clicked = slot < menu.getSize() ? menu : player.inventory;
        int index = slot < menu.getSize() ? slot : slot - menu.getSize();
        fire(new InventoryClickEvent(new InventoryView(menu), clicked, clicked.getItem(index), player));
    }

    /** Sends a chat message, shown to every player as "<NAME> TEXT" unless a handler cancels it. */
    public void chat(String name, String text) {
        // The chat event is fired on the main thread and waited for, whereas Paper fires
        // AsyncPlayerChatEvent for player chat off the main thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player(name), text);
        fire(event);
        if (!event.isCancelled()) players.values().forEach(p -> p.sendMessage("<" + name + "> " + text));
    }

    public StubPlayer player(String name) {
        StubPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** Runs the event's handlers on the main thread and waits for the tasks they start. */
    private void fire(Event event) {
        // Handlers run in registration order, and an exception in one skips the rest for that
        // event, where Bukkit logs it and runs the others. The call also waits for all queued
        // tasks, which Bukkit does not.
        runTask(plugin, () -> handlers.forEach(handler -> {
            Method method = handler.getValue();
            if (!method.getParameterTypes()[0].isInstance(event)) return;
            try {
                method.invoke(handler.getKey(), event);
            } catch (InvocationTargetException ex) {
                throw new RuntimeException(ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }));
        await();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            // Event priority and ignoreCancelled are not read here, unlike Bukkit.
            if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            handlers.add(Map.entry(listener, method));
        }
    }

    @Override
    public void runTask(Plugin owner, Runnable task) {
        submit(mainThread, task);
    }

    @Override
    public void runTaskAsynchronously(Plugin owner, Runnable task) {
        submit(workers, task);
    }

    @Override
    public void runTaskTimerAsynchronously(Plugin owner, Runnable task, long delay, long period) {
        // A tick is taken as 50 ms, and unlike Bukkit no task handle is returned.
        timers.scheduleAtFixedRate(() -> submit(workers, task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    private void submit(ExecutorService executor, Runnable task) {
        pending.incrementAndGet();
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                pending.decrementAndGet();
            }
        });
    }
}
