// Stand-in for the Bukkit/Paper server API (not the real server): only what the plug-in and the console call.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
