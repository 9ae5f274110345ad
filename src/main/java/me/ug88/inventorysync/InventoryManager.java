/*
 * Pairs two players so their inventories are copied between them, and keeps those pairs on disk. A
 * pair is made either when a target accepts a request sent with sendLinkRequest or directly by
 * forceLink, and it is stored in linkedPlayers under both players' ids. In real-time mode, syncNow
 * copies at once in both directions. Otherwise syncNow only marks the player in changedPlayers,
 * and a repeating task started in the constructor copies marked players onto their partners.
 * Config flags read at construction decide which parts beyond main storage are copied and checked
 * for emptiness; every change to the links is saved to invsync.yml and read back on construction.
 */
package me.ug88.inventorysync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class InventoryManager {
    
    private final InventorySync plugin;
    /**
     * Maps each linked player to their partner. Every pair is stored under both ids, so isLinked
     * works for either side and each pair appears twice when iterated.
     */
    private final Map<UUID, UUID> linkedPlayers;
    /**
     * Holds the ids of targets with a request that has not yet been accepted or expired. Because
     * it is keyed by target, a target can hold only one pending request at a time, while one
     * sender may have requests out to several targets.
     */
    private final Set<UUID> pendingLinks;
    /** Players whose inventory changed since the last timer run; only they are copied to the partner. */
    private final Set<UUID> changedPlayers = new HashSet<>();
    /**
     * Null in real-time mode and after stopSyncTask.
     */
    private BukkitTask syncTask;
    /**
     * The four sync flags are read once in the constructor, so a config change only takes effect
     * for a new InventoryManager.
     */
    private final boolean realTimeSync;
    private final boolean syncArmor;
    private final boolean syncOffhand;
    private final boolean syncExperience;
    
    // Timeout tracking
    private final Map<UUID, Long> pendingLinkTimestamps = new HashMap<>();
    private final Map<UUID, UUID> pendingLinkSenders = new HashMap<>(); // Track who sent the request
    private final long LINK_EXPIRY_TIME = 60000; // 1 minute in milliseconds
    
    public InventoryManager(InventorySync plugin) {
        this.plugin = plugin;
        this.linkedPlayers = new HashMap<>();
        this.pendingLinks = new HashSet<>();
        
        // Load config settings
        this.realTimeSync = plugin.getConfig().getBoolean("sync.real-time", true);
        this.syncArmor = plugin.getConfig().getBoolean("sync.sync-armor", true);
        this.syncOffhand = plugin.getConfig().getBoolean("sync.sync-offhand", true);
        this.syncExperience = plugin.getConfig().getBoolean("sync.sync-experience", true);
        
        // Saved links are restored first. The timer is only needed when real-time sync is off,
        // because in that mode syncNow does no copying itself.
        loadLinks();
        
        if (!realTimeSync) {
            startSyncTask();
        }
    }
    
    public void sendLinkRequest(Player sender, Player target) {
        // The checks run in order: sender already linked, target already linked, target already
        // holding a request. The first match sends its message and nothing is recorded.
        if (isLinked(sender.getUniqueId())) {
            sender.sendMessage(plugin.getMessageManager().getMessage("already_linked"));
            return;
        }
        
        if (isLinked(target.getUniqueId())) {
            sender.sendMessage(plugin.getMessageManager().getMessage("target_already_linked"));
            return;
        }
        
        if (pendingLinks.contains(target.getUniqueId())) {
            sender.sendMessage(plugin.getMessageManager().getMessage("target_has_pending_request"));
            return;
        }
        
        // Add to pending links
        pendingLinks.add(target.getUniqueId());
        pendingLinkTimestamps.put(target.getUniqueId(), System.currentTimeMillis());
        pendingLinkSenders.put(target.getUniqueId(), sender.getUniqueId()); // Store who sent the request
        
        // Notify sender
        String requestSentMsg = plugin.getMessageManager().getMessageString("link_request_sent")
            .replace("%player%", target.getName());
        String requestReceivedMsg = plugin.getMessageManager().getMessageString("link_request_received")
            .replace("%player%", sender.getName());
            
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(requestSentMsg));
        
        // Create clickable component for the target player
        Component message = Component.empty()
            .append(LegacyComponentSerializer.legacyAmpersand().deserialize(requestReceivedMsg + "\n"))
            .append(LegacyComponentSerializer.legacyAmpersand().deserialize("&7Click here to &a&lACCEPT"))
            .clickEvent(ClickEvent.runCommand("/invsync accept " + sender.getName()));
            
        target.sendMessage(message);
        
        // Schedule expiration check
        new BukkitRunnable() {
            @Override
            public void run() {
                if (pendingLinks.contains(target.getUniqueId())) {
                    Long requestTime = pendingLinkTimestamps.get(target.getUniqueId());
                    if (requestTime != null && System.currentTimeMillis() - requestTime >= LINK_EXPIRY_TIME) {
                        // Request has expired
                        pendingLinks.remove(target.getUniqueId());
                        pendingLinkTimestamps.remove(target.getUniqueId());
                        pendingLinkSenders.remove(target.getUniqueId()); // Clean up sender
                        
                        // Notify both players of expiration
                        Player senderPlayer = Bukkit.getPlayer(sender.getUniqueId());
                        if (senderPlayer != null) {
                            senderPlayer.sendMessage(plugin.getMessageManager().getMessage("link_request_expired"));
                        }
                        target.sendMessage(plugin.getMessageManager().getMessage("link_request_expired_target"));
                    }
                }
            }
        }.runTaskLater(plugin, 1200L); // 60 seconds = 1200 ticks
    }
    
    /**
     * Checks run in this order: a pending request exists, it has not expired, the named requester
     * is the stored sender, neither player has been linked since, then both inventories are empty.
     * Only when all of these pass are both directions linked and saved.
     */
    public void acceptLink(Player acceptor, Player requester) {
        if (!pendingLinks.contains(acceptor.getUniqueId())) {
            acceptor.sendMessage(plugin.getMessageManager().getMessage("no_pending_request"));
            return;
        }
        
        // Check if request has expired
        Long requestTime = pendingLinkTimestamps.get(acceptor.getUniqueId());
        // A missing timestamp also counts as expired. Example: a request made at t=0 ms is still
        // valid when accepted at 59999 ms, but is rejected at 60000 ms, and then all three entries
        // for the acceptor are removed.
        if (requestTime == null || System.currentTimeMillis() - requestTime >= LINK_EXPIRY_TIME) {
            pendingLinks.remove(acceptor.getUniqueId());
            pendingLinkTimestamps.remove(acceptor.getUniqueId());
            pendingLinkSenders.remove(acceptor.getUniqueId()); // Clean up sender
            acceptor.sendMessage(plugin.getMessageManager().getMessage("link_request_expired"));
            return;
        }
        
        // Check if the requester matches the actual requester
        UUID actualRequesterUUID = pendingLinkSenders.get(acceptor.getUniqueId());
        // equals is called on the requester's id, so a missing stored sender simply fails the
        // match.
        if (!requester.getUniqueId().equals(actualRequesterUUID)) {
            acceptor.sendMessage(plugin.getMessageManager().getMessage("invalid_requester"));
            return;
        }
        
        if (isLinked(acceptor.getUniqueId())) {
            acceptor.sendMessage(plugin.getMessageManager().getMessage("already_linked"));
            return;
        }
        
        if (isLinked(requester.getUniqueId())) {
            acceptor.sendMessage(plugin.getMessageManager().getMessage("target_already_linked"));
            return;
        }
        
        // Check if both players' inventories are empty
        if (!isInventoryEmpty(acceptor.getInventory())) {
            acceptor.sendMessage(plugin.getMessageManager().getMessage("inventory_not_empty"));
            return;
        }
        
        if (!isInventoryEmpty(requester.getInventory())) {
            acceptor.sendMessage(plugin.getMessageManager().getMessage("target_inventory_not_empty"));
            requester.sendMessage(plugin.getMessageManager().getMessage("your_inventory_not_empty"));
            return;
        }
        
        // Link the players
        linkedPlayers.put(acceptor.getUniqueId(), requester.getUniqueId());
        linkedPlayers.put(requester.getUniqueId(), acceptor.getUniqueId());
        pendingLinks.remove(acceptor.getUniqueId());
        
        // Notify both players
        String acceptedMsg = plugin.getMessageManager().getMessageString("link_accepted")
            .replace("%player%", requester.getName());
        String acceptedTargetMsg = plugin.getMessageManager().getMessageString("link_accepted_target")
            .replace("%player%", acceptor.getName());
            
        acceptor.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(acceptedMsg));
        requester.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(acceptedTargetMsg));
        
        saveLinks();
    }
    
    /**
     * Callers pass a player's own inventory, because its holder is cast to Player for the armor
     * and offhand checks. A slot counts as empty when it is null or AIR. Armor and offhand only
     * count when those parts are also synced.
     */
    private boolean isInventoryEmpty(Inventory inventory) {
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                return false;
            }
        }
        
        // Check armor slots if armor syncing is enabled
        if (syncArmor) {
            for (ItemStack item : ((Player) inventory.getHolder()).getInventory().getArmorContents()) {
                if (item != null && item.getType() != Material.AIR) {
                    return false;
                }
            }
        }
        
        // Check offhand if offhand syncing is enabled
        if (syncOffhand) {
            ItemStack offhand = ((Player) inventory.getHolder()).getInventory().getItemInOffHand();
            if (offhand != null && offhand.getType() != Material.AIR) {
                return false;
            }
        }
        
        return true;
    }
    
    public void removeLink(Player player) {
        // Both directions are removed, so the partner is unlinked too. The partner is told only if
        // online, and the change is saved at once.
        UUID linkedPlayerId = linkedPlayers.get(player.getUniqueId());
        if (linkedPlayerId != null) {
            linkedPlayers.remove(player.getUniqueId());
            linkedPlayers.remove(linkedPlayerId);
            
            // Notify the other player
            Player linkedPlayer = plugin.getServer().getPlayer(linkedPlayerId);
            if (linkedPlayer != null) {
                String brokenMsg = plugin.getMessageManager().getMessageString("link_broken")
                    .replace("%player%", player.getName());
                linkedPlayer.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(brokenMsg));
            }
            
            player.sendMessage(plugin.getMessageManager().getMessage("link_removed"));
            saveLinks();
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("not_linked"));
        }
    }
    
    /**
     * Copies one way, from player1 onto player2, overwriting player2's storage slots and,
     * depending on the flags, armor, offhand, level and experience progress. The storage and armor
     * arrays are cloned as arrays, and the offhand ItemStack itself is cloned. On any exception,
     * the error is logged and both players are told; parts copied before the failure stay copied.
     */
    public void syncInventories(Player player1, Player player2) {
        try {
            // Get main inventory contents (slots 0-35)
            ItemStack[] mainContents = player1.getInventory().getStorageContents().clone();
            player2.getInventory().setStorageContents(mainContents);
            
            // Sync armor if enabled
            if (syncArmor) {
                ItemStack[] armorContents = player1.getInventory().getArmorContents().clone();
                player2.getInventory().setArmorContents(armorContents);
            }
            
            // Sync offhand if enabled
            if (syncOffhand) {
                ItemStack offhandItem = player1.getInventory().getItemInOffHand().clone();
                player2.getInventory().setItemInOffHand(offhandItem);
            }
            
            // Sync experience if enabled
            if (syncExperience) {
                player2.setLevel(player1.getLevel());
                player2.setExp(player1.getExp());
            }
            
            // Update the inventory display
            player2.updateInventory();
            
            if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info("Synced inventory from " + player1.getName() + " to " + player2.getName());
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error syncing inventories: " + e.getMessage());
            e.printStackTrace();
            player1.sendMessage(plugin.getMessageManager().getMessage("sync_error"));
            player2.sendMessage(plugin.getMessageManager().getMessage("sync_error"));
        }
    }
    
    private void startSyncTask() {
        // The interval is in ticks and serves as both the first delay and the period; the default
        // of 20 is one second at the normal tick rate.
        int interval = plugin.getConfig().getInt("sync.interval", 20);
        syncTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Each pair appears under both keys; a direction is copied only when its source
                // changed, so the partner's older inventory does not overwrite the change.
                for (Map.Entry<UUID, UUID> entry : linkedPlayers.entrySet()) {
                    Player player1 = plugin.getServer().getPlayer(entry.getKey());
                    Player player2 = plugin.getServer().getPlayer(entry.getValue());
                    
                    // Both players must be online before the mark is consumed: because of &&,
                    // remove is skipped otherwise, so a change made while the partner is offline
                    // is still marked when they return. Example: if A changed and B did not, entry
                    // A→B copies A onto B and clears A's mark, and entry B→A does nothing. If both
                    // changed in one interval, both directions run in map iteration order.
                    if (player1 != null && player2 != null && changedPlayers.remove(entry.getKey())) {
                        syncInventories(player1, player2);
                    }
                }
            }
        }.runTaskTimer(plugin, interval, interval);
    }
    
    public void stopSyncTask() {
        // Clears the field after cancelling, so repeated calls do nothing.
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
    }
    
    public void syncNow(Player player) {
        // Only active in real-time mode; otherwise the player is marked and the timer started in
        // the constructor does the syncing.
        if (!realTimeSync) {
            changedPlayers.add(player.getUniqueId());
            return;
        }
        
        // The copy goes from the player to the partner, then from the partner back to the player.
        // The second copy reads what the first just wrote, so both end up with the calling
        // player's inventory. Nothing happens if the player is unlinked or the partner is offline.
        UUID linkedPlayerId = linkedPlayers.get(player.getUniqueId());
        if (linkedPlayerId != null) {
            Player linkedPlayer = plugin.getServer().getPlayer(linkedPlayerId);
            if (linkedPlayer != null) {
                syncInventories(player, linkedPlayer);
                syncInventories(linkedPlayer, player);
            }
        }
    }
    
    /**
     * Each pair is written twice, as "a:b" and "b:a", because the map holds both directions; the
     * list replaces any earlier linked_players value.
     */
    private void saveLinks() {
        FileConfiguration config = plugin.getConfigManager("invsync.yml");
        List<String> links = new ArrayList<>();
        
        for (Map.Entry<UUID, UUID> entry : linkedPlayers.entrySet()) {
            links.add(entry.getKey().toString() + ":" + entry.getValue().toString());
        }
        
        config.set("linked_players", links);
        plugin.saveConfigManager(config, "invsync.yml");
    }
    
    private void loadLinks() {
        FileConfiguration config = plugin.getConfigManager("invsync.yml");
        List<String> links = config.getStringList("linked_players");
        
        for (String link : links) {
            // UUID strings contain hyphens but no colons, so a valid entry splits into exactly two
            // parts; entries with any other count are skipped without a warning. Only the written
            // direction is put, and the reverse comes from its own saved entry.
            String[] parts = link.split(":");
            if (parts.length == 2) {
                try {
                    UUID player1 = UUID.fromString(parts[0]);
                    UUID player2 = UUID.fromString(parts[1]);
                    linkedPlayers.put(player1, player2);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID in invsync.yml: " + link);
                }
            }
        }
    }
    
    // Getters for external access
    public boolean isLinked(UUID playerId) {
        return linkedPlayers.containsKey(playerId);
    }
    
    public UUID getLinkedPlayer(UUID playerId) {
        return linkedPlayers.get(playerId);
    }

    public void clearAllLinks() {
        // Established and pending links are both dropped, and the now empty list is saved.
        linkedPlayers.clear();
        pendingLinks.clear();
        saveLinks();
    }
    
    public List<String> getLinkedPlayers() {
        List<String> links = new ArrayList<>();
        // Only pairs with both players online are listed, and each listed pair appears twice, once
        // from each side.
        for (Map.Entry<UUID, UUID> entry : linkedPlayers.entrySet()) {
            Player player1 = plugin.getServer().getPlayer(entry.getKey());
            Player player2 = plugin.getServer().getPlayer(entry.getValue());
            if (player1 != null && player2 != null) {
                links.add(player1.getName() + " ⟷ " + player2.getName());
            }
        }
        return links;
    }
    
    public void forceLink(Player player1, Player player2) {
        // If either player is already linked, removeLink runs on both. This breaks their existing
        // pairs and sends not_linked to a player who had none. The new pair is then saved, and
        // player1's inventory is copied onto player2 right away.
        if (isLinked(player1.getUniqueId()) || isLinked(player2.getUniqueId())) {
            removeLink(player1);
            removeLink(player2);
        }
        
        linkedPlayers.put(player1.getUniqueId(), player2.getUniqueId());
        linkedPlayers.put(player2.getUniqueId(), player1.getUniqueId());
        saveLinks();
        syncInventories(player1, player2);
    }
    
    public void forceUnlink(Player player) {
        removeLink(player);
    }
}
