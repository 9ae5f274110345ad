// Stand-in for the Bukkit/Paper server API (not the real server): only what the plug-in and the console call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
