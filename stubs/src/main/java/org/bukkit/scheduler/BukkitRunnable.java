// Stand-in for the Bukkit/Paper server API (not the real server): only what the plug-in and the console call.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Runs on the server's ticks, 20 a second: runTask on the next one. */
public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTask(Plugin plugin) {
        return schedule(0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return schedule(delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return schedule(delay, period);
    }

    private BukkitTask schedule(long delay, long period) {
        return Bukkit.getServer().schedule(this, delay, period);
    }
}
