// Stand-in for the Bukkit/Paper server API (not the real server): only what the plug-in and the console call.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
