// Stand-in for the Bukkit/Paper server API (not the real server): only what the plug-in and the console call.
// The real API's Server is an interface; here this class is the server itself.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitTask;

/** Players, ops, the plug-in manager, the tick scheduler, and the lines that the console prints. */
public class Server {
    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final String version;
    private final boolean echo;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final List<Task> tasks = new ArrayList<>();
    private final StringBuilder transcript = new StringBuilder();
    private long currentTick;

    /** The version as Bukkit.getVersion() gives it, such as "StandIn (MC: 1.20.4)"; echo also prints each line. */
    public Server(String version, boolean echo) {
        this.version = version;
        this.echo = echo;
    }

    public String getVersion() {
        return version;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The online player of that name, in any case. */
    public Player getPlayer(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** A player is made the first time it is named and stays known, with its inventory, after quitting. */
    public Player getOrCreatePlayer(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(name));
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public void setOp(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
    }

    /** A task runs on the tick delay ticks from now (at least the next one), then every period ticks if period > 0. */
    public BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** One tick, 50 ms after whatever came before it, running the tasks that are due. */
    public void tick() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.due <= currentTick) {
                task.cancelled = task.period <= 0;
                task.due += task.period;
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    print("[WARNING] A task threw " + e);
                    e.printStackTrace();
                }
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    /** A component is shown as plain text, followed by the command of any click event in it. */
    public void tell(String who, Component message) {
        tell(who, PlainTextComponentSerializer.plainText().serialize(message) + clickCommands(message));
    }

    public void tell(String who, String message) {
        print("[" + who + "] " + message.replace("\n", "\n[" + who + "] "));
    }

    public void print(String line) {
        if (echo) {
            System.out.println(line);
        }
        transcript.append(line).append('\n');
    }

    public int transcriptLength() {
        return transcript.length();
    }

    public String transcriptFrom(int start) {
        return transcript.substring(start);
    }

    private static String clickCommands(Component component) {
        StringBuilder clicks = new StringBuilder();
        if (component.clickEvent() != null) {
            clicks.append(" [click: ").append(component.clickEvent().value()).append(']');
        }
        component.children().forEach(child -> clicks.append(clickCommands(child)));
        return clicks.toString();
    }
}
