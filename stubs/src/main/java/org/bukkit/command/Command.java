// Stand-in for the Bukkit/Paper server API (not the real server): only what the plug-in and the console call.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
