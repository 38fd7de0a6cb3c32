/*
 * Forwards EssentialsX AFK changes only while the plugin's essentialsHooked flag is set: going AFK
 * calls handleExternalAfk, and coming back calls handleExternalReturn.
 */
package me.dorsara;

import net.ess3.api.events.AfkStatusChangeEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Passes EssentialsX AFK status changes on to DorsaRa.
 */
public class EssentialsAfkListener implements Listener {

    private final DorsaRa plugin;

    public EssentialsAfkListener(DorsaRa plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAfkStatusChange(AfkStatusChangeEvent event) {
        if (!plugin.essentialsHooked) {
            return;
        }
        if (event.getValue()) {
            // getBase gives the Bukkit Player behind the Essentials user, which is the type both
            // handlers take.
            plugin.handleExternalAfk(event.getAffected().getBase());
        } else {
            plugin.handleExternalReturn(event.getAffected().getBase());
        }
    }
}
