// Stand-in for the Paper server API (stubs/), not the real server: only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the host before onEnable. */
    public final void init(String name, File dataFolder) {
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public FileConfiguration getConfig() {
        // Unlike Paper, which also takes defaults from the config.yml packed in the plug-in, this
        // stub loads only the data folder's copy, so a missing key gives the caller's default.
        if (config == null) {
            config = new FileConfiguration();
            try {
                if (configFile().exists()) config.load(configFile());
            } catch (IOException ex) {
                logger.severe("Cannot load " + configFile() + ": " + ex.getMessage());
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException ex) {
            logger.severe("Cannot save " + configFile() + ": " + ex.getMessage());
        }
    }

    /** Copies the config.yml packed with the plug-in into the data folder, when none is there. */
    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, configFile().toPath());
        } catch (IOException ex) {
            logger.severe("Cannot save " + configFile() + ": " + ex.getMessage());
        }
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }
}
