// Stand-in for Paper's Bukkit.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

import standin.Server;

public final class Bukkit {
    /**
     * Every call reaches the Server constructed last, through Server.current.
     */
    public static PluginManager getPluginManager() {
        return Server.current;
    }

    public static ConsoleCommandSender getConsoleSender() {
        return Server.current.console;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Server.current.players.values();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return Server.current.dispatch(sender, commandLine);
    }
}
