// Stand-in for Paper's BukkitRunnable.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import standin.Server;

public abstract class BukkitRunnable implements Runnable {
    /**
     * Scheduling the same runnable twice is allowed here, whereas Bukkit throws
     * IllegalStateException.
     */
    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return Server.current.schedule(this, delay, period);
    }
}
