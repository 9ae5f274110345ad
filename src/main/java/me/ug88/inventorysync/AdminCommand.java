/*
 * Carries out the inventory admin command. It checks the admin permission, then sends the first
 * argument to link, unlink, list or clear operations on the shared InventoryManager, and answers
 * with texts from the plugin's MessageManager. Tab completion offers the subcommand names for the
 * first argument and online player names where forcelink and forceunlink expect players. An
 * exception thrown while a command runs is logged and reported to the sender as a generic error
 * instead of reaching the server.
 */
package me.ug88.inventorysync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /invsyncadmin, for players with "inventorysync.admin" and for the console: it links and
 * unlinks players' inventories through the InventoryManager.
 */
public class AdminCommand implements CommandExecutor, TabCompleter {

    private final InventorySync plugin;
    private final InventoryManager inventoryManager;
    /**
     * This order is the order of the help lines and of the completions. Each name also forms the
     * message key admin_help_<name>, so a new subcommand needs a matching messages.yml entry, or
     * the key itself is shown.
     */
    private final List<String> subCommands = Arrays.asList("forcelink", "forceunlink", "list", "clearlinks");

    public AdminCommand(InventorySync plugin, InventoryManager inventoryManager) {
        this.plugin = plugin;
        this.inventoryManager = inventoryManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Fetched before the try so the catch block can still answer with command_error.
        MessageManager mm = plugin.getMessageManager();
        try {
            // Checked before any argument is read, so a sender without the permission never sees
            // the help.
            if (!sender.hasPermission("inventorysync.admin")) {
                sender.sendMessage(mm.getMessage("no_permission"));
                return true;
            }

            // No arguments shows the help; an unknown first argument reaches the same help through
            // the default case.
            if (args.length < 1) {
                sendHelp(sender);
                return true;
            }

            // Lower-casing lets ForceLink or FORCELINK match the lower-case case labels.
            switch (args[0].toLowerCase()) {
                case "forcelink":
                    handleForceLink(sender, args);
                    break;
                case "forceunlink":
                    handleForceUnlink(sender, args);
                    break;
                case "list":
                    List<String> links = inventoryManager.getLinkedPlayers();
                    // The header or the no-links notice is chosen on emptiness alone, and each
                    // entry is then sent as a bare line, so an empty list sends only the notice.
                    sender.sendMessage(mm.getMessage(links.isEmpty() ? "admin_no_links" : "admin_links_header"));
                    links.forEach(sender::sendMessage);
                    break;
                case "clearlinks":
                    inventoryManager.clearAllLinks();
                    sender.sendMessage(mm.getMessage("admin_links_cleared"));
                    break;
                default:
                    sendHelp(sender);
                    break;
            }
        } catch (Exception e) {
            // Catching here means the method still reaches the final return, and the sender gets
            // command_error instead of nothing.
            plugin.getLogger().severe("Error executing admin command: " + e.getMessage());
            e.printStackTrace();
            sender.sendMessage(mm.getMessage("command_error"));
        }

        // True even after a refusal or an error, so Bukkit never adds the usage text from
        // plugin.yml.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Only the last argument is matched, lower-cased. Example: args forcelink, Admin, a give
        // partial "a", and online names whose lower-case form starts with "a", such as Admin and
        // Alice, are offered.
        String partial = args.length > 0 ? args[args.length - 1].toLowerCase() : "";

        // The subcommand names are all lower case, so comparing them with the lower-cased partial
        // ignores the case the player typed.
        if (args.length == 1) {
            completions.addAll(subCommands.stream()
                .filter(cmd -> cmd.startsWith(partial))
                .collect(Collectors.toList()));
        } else if ((args.length == 2 && (args[0].equalsIgnoreCase("forcelink") || args[0].equalsIgnoreCase("forceunlink")))
                || (args.length == 3 && args[0].equalsIgnoreCase("forcelink"))) {
            // Reached for the player slot of forceunlink and both player slots of forcelink; any
            // other position returns the empty list.
            completions.addAll(Bukkit.getOnlinePlayers().stream()
                .map(OfflinePlayer::getName)
                .filter(name -> name.toLowerCase().startsWith(partial))
                .collect(Collectors.toList()));
        }

        return completions;
    }

    private void sendHelp(CommandSender sender) {
        MessageManager mm = plugin.getMessageManager();
        // The header and each subcommand's line are sent without the prefix.
        sender.sendMessage(mm.getMessageNoPrefix("admin_help_header"));
        for (String subCommand : subCommands) {
            sender.sendMessage(mm.getMessageNoPrefix("admin_help_" + subCommand));
        }
    }

    /**
     * player2's inventory is replaced by player1's.
     */
    private void handleForceLink(CommandSender sender, String[] args) {
        // Both names are required; arguments after the third are ignored.
        if (args.length < 3) {
            sender.sendMessage(plugin.getMessageManager().getMessage("specify_two_players"));
            return;
        }
        // Looks up online players only; if either is missing, nothing is linked and one not-found
        // message is sent.
        Player player1 = Bukkit.getPlayer(args[1]);
        Player player2 = Bukkit.getPlayer(args[2]);
        if (player1 == null || player2 == null) {
            sender.sendMessage(plugin.getMessageManager().getMessage("player_not_found"));
            return;
        }
        inventoryManager.forceLink(player1, player2);
        // The raw string is used so %player1% and %player2% can be filled in with the resolved
        // names.
        sender.sendMessage(plugin.getMessageManager().getMessageString("admin_linked")
            .replace("%player1%", player1.getName())
            .replace("%player2%", player2.getName()));
    }

    private void handleForceUnlink(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().getMessage("specify_player"));
            return;
        }
        // Only an online player can be unlinked here; otherwise the not-found message is sent.
        Player player = Bukkit.getPlayer(args[1]);
        if (player == null) {
            sender.sendMessage(plugin.getMessageManager().getMessage("player_not_found"));
            return;
        }
        inventoryManager.forceUnlink(player);
        // The raw string is used so %player% can be replaced with the resolved name.
        sender.sendMessage(plugin.getMessageManager().getMessageString("admin_unlinked")
            .replace("%player%", player.getName()));
    }
}
