/*
 * Handles the player command and its subcommands (create, invite, join, leave, info, delete,
 * accept), plus tab completion for it. onCommand turns away senders who are not players. It shows
 * help when there is no argument or an unknown one, and otherwise dispatches on the lowercased
 * first argument to a handler. Each handler checks the inventorysync.group permission and its
 * argument count, sends a keyed message from the MessageManager on failure, and otherwise hands
 * the work to the GroupManager. Invite and delete are first gated on the sender owning the group
 * they currently belong to.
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

public class InvSyncCommand implements CommandExecutor, TabCompleter {
    
    private final InventorySync plugin;
    private final InventoryManager inventoryManager;
    /**
     * Candidates for first-argument completion, matched by prefix; this order is the order in
     * which suggestions are returned.
     */
    private final List<String> subCommands = Arrays.asList("create", "invite", "join", "leave", "info", "delete", "accept");
    
    public InvSyncCommand(InventorySync plugin, InventoryManager inventoryManager) {
        this.plugin = plugin;
        this.inventoryManager = inventoryManager;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any exception thrown by a handler or a manager is caught below, logged with its stack
        // trace and reported to the sender as command_error. The method returns true on every
        // path, so the server never prints the command's usage text.
        try {
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMessageManager().getMessage("player_only"));
                return true;
            }
            
            Player player = (Player) sender;
            
            if (args.length < 1) {
                sendHelp(player);
                return true;
            }
            
            // Only the subcommand is lowercased; later arguments such as group and player names
            // are passed on as typed.
            switch (args[0].toLowerCase()) {
                case "create":
                    handleCreate(player, args);
                    break;
                case "invite":
                    // Check if player is group owner before allowing invites
                    String groupName = plugin.getGroupManager().getPlayerGroup(player.getUniqueId());
                    // The owner check uses the group the sender is in now, from getPlayerGroup,
                    // not the group named in the arguments; a sender with no group gets
                    // not_group_owner.
                    if (groupName != null && plugin.getGroupManager().isGroupOwner(player, groupName)) {
                        handleInvite(player, args);
                    } else {
                        player.sendMessage(plugin.getMessageManager().getMessage("not_group_owner"));
                    }
                    break;
                case "join":
                    handleJoin(player, args);
                    break;
                case "leave":
                    handleLeave(player);
                    break;
                case "info":
                    handleInfo(player, args);
                    break;
                case "delete":
                    // Check if player is group owner before allowing deletion
                    groupName = plugin.getGroupManager().getPlayerGroup(player.getUniqueId());
                    if (groupName != null && plugin.getGroupManager().isGroupOwner(player, groupName)) {
                        handleDelete(player, args);
                    } else {
                        player.sendMessage(plugin.getMessageManager().getMessage("not_group_owner"));
                    }
                    break;
                case "accept":
                    handleAccept(player, args);
                    break;
                default:
                    sendHelp(player);
                    break;
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error executing command: " + e.getMessage());
            e.printStackTrace();
            sender.sendMessage(plugin.getMessageManager().getMessage("command_error"));
        }
        
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-players get an empty list. What is offered depends on how many arguments are typed
        // so far, the last one being the partial word; for example, typing "in" as the first
        // argument yields invite and info.
        if (!(sender instanceof Player)) {
            return new ArrayList<>();
        }
        
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            // First argument - subcommands
            String partialCommand = args[0].toLowerCase();
            completions.addAll(subCommands.stream()
                .filter(cmd -> cmd.startsWith(partialCommand))
                .collect(Collectors.toList()));
                
        } else if (args.length == 2) {
            // Second argument - depends on the subcommand
            if (args[0].equalsIgnoreCase("invite") || args[0].equalsIgnoreCase("accept")) {
                // Players for invite or accept
                String partialName = args[1].toLowerCase();
                // Matching is case-insensitive, but the suggested names keep their own case, and
                // the sender's exact name is left out.
                completions.addAll(Bukkit.getOnlinePlayers().stream()
                    .map(OfflinePlayer::getName)
                    .filter(name -> name.toLowerCase().startsWith(partialName))
                    .filter(name -> !name.equals(sender.getName())) // Don't suggest yourself
                    .collect(Collectors.toList()));
            }
            
        } else if (args.length == 3 && args[0].equalsIgnoreCase("invite")) {
            // Third argument for invite - group names
            String partialGroupName = args[2].toLowerCase();
            // For the third argument of invite, group names from the GroupManager are offered with
            // the same case-insensitive prefix test.
            completions.addAll(plugin.getGroupManager().getGroupNames().stream()
                .filter(name -> name.toLowerCase().startsWith(partialGroupName))
                .collect(Collectors.toList()));
        }
        
        return completions;
    }
    
    private void sendHelp(Player player) {
        MessageManager mm = plugin.getMessageManager();
        
        // The join, leave and info lines go to everyone. The rest depends on group state: a group
        // owner also sees invite and delete, a player with no group sees create, and a member who
        // is not the owner sees neither.
        player.sendMessage(mm.getMessageNoPrefix("help_header"));
        player.sendMessage(mm.getMessageNoPrefix("help_group_join"));
        player.sendMessage(mm.getMessageNoPrefix("help_group_leave"));
        player.sendMessage(mm.getMessageNoPrefix("help_group_info"));
        
        // Show different commands based on group state
        String groupName = plugin.getGroupManager().getPlayerGroup(player.getUniqueId());
        if (groupName != null) {
            // Player is in a group - show group owner commands if applicable
            if (plugin.getGroupManager().isGroupOwner(player, groupName)) {
                player.sendMessage(mm.getMessageNoPrefix("help_group_invite"));
                player.sendMessage(mm.getMessageNoPrefix("help_group_delete"));
            }
        } else {
            // Player is not in a group - show create command
            player.sendMessage(mm.getMessageNoPrefix("help_group_create"));
        }
        
        player.sendMessage(mm.getMessageNoPrefix("help_footer"));
    }
    
    private void handleCreate(Player player, String[] args) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("specify_group_name"));
            return;
        }
        // args[1] is the group name; any further arguments are ignored.
        plugin.getGroupManager().createGroup(player, args[1]);
    }
    
    private void handleInvite(Player player, String[] args) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }
        // Expects args[1] as the target player's name and args[2] as the group name. The target
        // must be online, since Bukkit.getPlayer by name only finds online players.
        if (args.length < 3) {
            player.sendMessage(plugin.getMessageManager().getMessage("specify_player_and_group"));
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("player_not_found"));
            return;
        }
        plugin.getGroupManager().inviteToGroup(player, target, args[2]);
    }
    
    private void handleJoin(Player player, String[] args) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("specify_group_name"));
            return;
        }
        plugin.getGroupManager().joinGroup(player, args[1]);
    }
    
    private void handleLeave(Player player) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }
        plugin.getGroupManager().leaveGroup(player);
    }
    
    private void handleInfo(Player player, String[] args) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("specify_group_name"));
            return;
        }
        // The group is named explicitly, so a player can ask about any group, not only their own.
        showGroupInfo(player, args[1]);
    }
    
    private void showGroupInfo(Player player, String groupName) {
        // An empty member list is treated as the group not existing. Members are turned into names
        // through Bukkit.getPlayer, so only online members are listed; when every member is
        // offline, the members line is sent with an empty list.
        if (plugin.getGroupManager().getGroupMembers(groupName).isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage("group_not_found"));
            return;
        }
        List<String> members = plugin.getGroupManager().getGroupMembers(groupName).stream()
            .map(uuid -> Bukkit.getPlayer(uuid))
            .filter(p -> p != null)
            .map(OfflinePlayer::getName)
            .collect(Collectors.toList());

        // These two messages are fetched with getMessageString and have their placeholders
        // replaced here before sending.
        player.sendMessage(plugin.getMessageManager().getMessageString("group_info_header").replace("%group%", groupName));
        player.sendMessage(plugin.getMessageManager().getMessageString("group_info_members").replace("%members%", String.join(", ", members)));
    }
    
    private void handleDelete(Player player, String[] args) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }
        
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("specify_group_name"));
            return;
        }
        
        String groupName = args[1];
        GroupManager groupManager = plugin.getGroupManager();
        
        try {
            // Check if player is in the group they're trying to delete
            if (!groupManager.getGroupMembers(groupName).contains(player.getUniqueId())) {
                player.sendMessage(plugin.getMessageManager().getMessage("not_group_member"));
                return;
            }
            
            // Try to delete the group
            if (groupManager.deleteGroup(groupName, player)) {
                player.sendMessage(plugin.getMessageManager().getMessageString("group_deleted").replace("%group%", groupName));
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error deleting group: " + e.getMessage());
            player.sendMessage(plugin.getMessageManager().getMessageString("error_deleting_group").replace("%error%", e.getMessage()));
        }
    }
    
    private void handleAccept(Player player, String[] args) {
        if (!player.hasPermission("inventorysync.group")) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_permission"));
            return;
        }
        
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().getMessage("specify_player"));
            return;
        }
        
        // args[1] names the player whose request is being accepted, and that player must be
        // online.
        Player requester = Bukkit.getPlayer(args[1]);
        if (requester == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("player_not_found"));
            return;
        }
        
        // Check if both players' inventories are empty
        if (!plugin.getGroupManager().isInventoryEmpty(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage("inventory_not_empty_accept"));
            return;
        }
        
        // The acceptor's inventory is checked first, so when both players hold items only
        // inventory_not_empty_accept is shown. Nothing reaches acceptJoinRequest unless both
        // checks pass.
        if (!plugin.getGroupManager().isInventoryEmpty(requester)) {
            player.sendMessage(plugin.getMessageManager().getMessageString("inventory_not_empty_join")
                .replace("%player%", requester.getName()));
            return;
        }
        
        plugin.getGroupManager().acceptJoinRequest(player, requester);
    }
}
