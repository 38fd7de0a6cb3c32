// Stand-in for Paper's JavaPlugin.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

import standin.Server;

public abstract class JavaPlugin implements Plugin {
    private Map<String, Object> description;
    private File configFile;
    private FileConfiguration config;
    private Logger logger;

    // The stand-in server hands in plugin.yml
    public final void init(Map<String, Object> description) {
        this.description = description;
        Object name = description.get("name");
        configFile = new File(Server.current.folder, "plugins/" + name + "/config.yml");
        // Every record prints as the bracketed plugin name and the raw message, without a level, a
        // time or filled-in parameters.
        logger = new Logger(null, null) {
            public void log(LogRecord record) {
                Server.current.out.println("[" + name + "] " + record.getMessage());
            }
        };
    }

    public void onEnable() {
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        configFile.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void saveConfig() {
        getConfig().save(configFile);
    }

    public void reloadConfig() {
        // Unlike Bukkit, the jar's config.yml is not set as defaults, so a missing key yields only
        // the caller's fallback.
        config = new FileConfiguration(configFile);
    }

    public Logger getLogger() {
        return logger;
    }

    @SuppressWarnings("unchecked")
    public PluginMeta getPluginMeta() {
        return new Meta(String.valueOf(description.get("version")), (List<String>) description.get("authors"));
    }

    private record Meta(String getVersion, List<String> getAuthors) implements PluginMeta {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }
}
