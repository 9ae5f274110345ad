// Stand-in server console (not a Minecraft server): loads a plug-in as a server does and plays, line by line,
// what players and the console do. See README.md for the lines it reads.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

public class Console {
    private final Server server;
    private final File root;
    private final CommandSender consoleSender = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            server.tell("console", message);
        }

        @Override
        public void sendMessage(Component message) {
            server.tell("console", message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private JavaPlugin plugin;

    /** A server whose plug-ins live in root/plugins; echo prints every line as well as returning it. */
    public Console(File root, String version, boolean echo) {
        this.root = root;
        this.server = new Server(version, echo);
        Bukkit.setServer(server);
    }

    /** java -jar server.jar plugin.jar, with -Dmc.version=1.20.4 (the default) for the server's version. */
    public static void main(String[] args) throws Exception {
        Console console = new Console(new File("."), "StandIn (MC: " + System.getProperty("mc.version", "1.20.4") + ")", true);
        console.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                console.exec(line);
            }
        }
        console.stop();
    }

    /** Loads and enables the plug-in whose plugin.yml the loader holds; returns what was printed. */
    public String load(ClassLoader loader) throws Exception {
        plugin = server.getPluginManager().loadPlugin(loader, new File(root, "plugins"));
        return capture(() -> server.getPluginManager().enablePlugin(plugin));
    }

    public String stop() {
        return capture(() -> server.getPluginManager().disablePlugin(plugin));
    }

    /** Runs the action and returns the lines printed meanwhile. */
    public String capture(Runnable action) {
        int start = server.transcriptLength();
        action.run();
        return server.transcriptFrom(start);
    }

    /** Does one line, then one tick; returns what was printed. */
    public String exec(String line) {
        return capture(() -> {
            try {
                perform(line);
            } catch (RuntimeException e) {
                server.print("[server] cannot do '" + line + "': " + e);
            }
            server.tick();
        });
    }

    private void perform(String line) {
        String[] words = line.split(" ");
        String commandLine = line.substring(line.indexOf('/') + 1);
        if (words.length > 1 && words[1].startsWith("/")) {
            CommandSender sender = sender(words[0]);
            String[] parts = commandLine.split(" ");
            PluginCommand command = command(parts[0]);
            if (command == null) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
            } else {
                // The executor's return value is ignored and no permission from plugin.yml is
                // tested first, unlike Bukkit, where a false return sends the command's usage
                // message and a sender without the command's permission is refused.
                command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            }
            return;
        }
        switch (words[0]) {
            case "join" -> {
                Player player = server.getOrCreatePlayer(words[1]);
                player.setOnline(true);
                call(new PlayerJoinEvent(player));
            }
            case "op" -> server.setOp(words[1]);
            case "wait" -> {
                for (int i = 1; i < Integer.parseInt(words[1]); i++) {
                    server.tick();
                }
            }
            case "tab" -> tab(sender(words[1]), commandLine);
            default -> act(online(words[1]), words);
        }
    }

    /** A player's action: the event first, as a server fires it, then the change it stands for. */
    private void act(Player player, String[] words) {
        PlayerInventory inventory = player.getInventory();
        // Each change below is made whatever listeners did with the event, unlike a server, where
        // cancelling a pickup, drop, place, consume or click event keeps that change from
        // happening.
        switch (words[0]) {
            case "quit" -> {
                call(new PlayerQuitEvent(player));
                player.setOnline(false);
            }
            case "give" -> {
                call(new EntityPickupItemEvent(player));
                give(inventory, Material.valueOf(words[2].toUpperCase(Locale.ROOT)), words.length > 3 ? Integer.parseInt(words[3]) : 1);
            }
            case "drop" -> {
                call(new PlayerDropItemEvent(player));
                takeOne(inventory, Integer.parseInt(words[2]));
            }
            case "place" -> {
                call(new BlockPlaceEvent(player));
                takeOne(inventory, Integer.parseInt(words[2]));
            }
            case "eat" -> {
                call(new PlayerItemConsumeEvent(player));
                takeOne(inventory, Integer.parseInt(words[2]));
            }
            case "click" -> {
                call(new InventoryClickEvent(player));
                int from = Integer.parseInt(words[2]);
                int to = Integer.parseInt(words[3]);
                ItemStack moved = inventory.getItem(from);
                inventory.setItem(from, inventory.getItem(to));
                inventory.setItem(to, moved);
            }
            case "xp" -> {
                player.setLevel(Integer.parseInt(words[2]));
                player.setExp(Float.parseFloat(words[3]));
            }
            case "die" -> {
                call(new PlayerDeathEvent(player));
                // The inventory and level are cleared here regardless of any keep-inventory or
                // keep-level choice, and nothing is dropped, unlike a server, which honours those
                // settings and drops the items.
                inventory.clear();
                player.setLevel(0);
                player.setExp(0);
            }
            case "respawn" -> call(new PlayerRespawnEvent(player));
            case "world" -> call(new PlayerChangedWorldEvent(player));
            case "inv" -> server.print("[inv " + player.getName() + "] " + describe(player));
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    private void tab(CommandSender sender, String commandLine) {
        String label = commandLine.split(" ")[0];
        String[] args = commandLine.contains(" ") ? commandLine.substring(commandLine.indexOf(' ') + 1).split(" ", -1) : new String[0];
        PluginCommand command = command(label);
        // With no tab completer the list is empty, unlike Bukkit, which then offers online player
        // names; a completer returning null makes String.join throw, and exec reports the line as
        // one that cannot be done.
        List<String> completions = command == null || command.getTabCompleter() == null
            ? List.of() : command.getTabCompleter().onTabComplete(sender, command, label, args);
        server.print("[tab] " + String.join(", ", completions));
    }

    /** Null when the plug-in is disabled, or plugin.yml lacks the command, or it has no executor. */
    private PluginCommand command(String label) {
        PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label.toLowerCase(Locale.ROOT)) : null;
        return command != null && command.getExecutor() != null ? command : null;
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? consoleSender : online(name);
    }

    private Player online(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    /** Onto a storage slot of the same material, else the first empty one. */
    private static void give(PlayerInventory inventory, Material type, int amount) {
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < 36; slot++) {
                ItemStack here = inventory.getItem(slot);
                if (pass == 0 ? here != null && here.getType() == type : here == null) {
                    // The amount is never split or capped, unlike a server, which keeps each slot
                    // within the material's maximum stack size; when no storage slot matches or is
                    // empty, nothing is given.
                    inventory.setItem(slot, new ItemStack(type, amount + (here == null ? 0 : here.getAmount())));
                    return;
                }
            }
        }
    }

    private static void takeOne(PlayerInventory inventory, int slot) {
        ItemStack here = inventory.getItem(slot);
        inventory.setItem(slot, here == null || here.getAmount() == 1 ? null : new ItemStack(here.getType(), here.getAmount() - 1));
    }

    /** The filled slots, numbered as in getContents, then level and exp. */
    private static String describe(Player player) {
        StringBuilder text = new StringBuilder();
        ItemStack[] contents = player.getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                text.append(slot).append(':').append(contents[slot]).append(' ');
            }
        }
        return text.append("level ").append(player.getLevel()).append(" exp ").append(player.getExp()).toString();
    }
}
