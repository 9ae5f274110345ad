package me.ug88.inventorysync;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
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
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Passes inventory changes on to the linked partner (InventoryManager.syncNow) and to the group
 * (GroupManager.trackInventoryChange, with the event type names that GroupManager knows).
 */
public class PlayerListener implements Listener {

    private final InventorySync plugin;
    private final InventoryManager inventoryManager;

    public PlayerListener(InventorySync plugin, InventoryManager inventoryManager) {
        this.plugin = plugin;
        this.inventoryManager = inventoryManager;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            syncNextTick(player, "INVENTORY_CLICK");
        }
    }

    @EventHandler
    public void onItemPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            syncNextTick(player, "ITEM_PICKUP");
        }
    }

    @EventHandler
    public void onItemDrop(PlayerDropItemEvent event) {
        syncNextTick(event.getPlayer(), "ITEM_DROP");
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        syncNextTick(event.getPlayer(), "BLOCK_PLACE");
    }

    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        syncNextTick(event.getPlayer(), "ITEM_CONSUME");
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        syncNextTick(event.getEntity(), "DEATH");
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        syncNextTick(event.getPlayer(), "RESPAWN");
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        syncNextTick(event.getPlayer(), "WORLD_CHANGE");
    }

    /**
     * The joiner's own inventory is stale, so the sync starts from the online partner.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID partnerId = inventoryManager.getLinkedPlayer(player.getUniqueId());
        Player partner = partnerId != null ? plugin.getServer().getPlayer(partnerId) : null;
        if (partner != null) {
            inventoryManager.syncNow(partner);
        }
        plugin.getGroupManager().trackInventoryChange(player, "JOIN");
    }

    /**
     * Handled at once, while the player is still online and holds the inventory to pass on.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getGroupManager().handlePlayerDisconnect(event.getPlayer());
    }

    /**
     * The server applies the change after the handlers run, so the copy waits for the next tick.
     */
    private void syncNextTick(Player player, String eventType) {
        new BukkitRunnable() {
            @Override
            public void run() {
                inventoryManager.syncNow(player);
                plugin.getGroupManager().trackInventoryChange(player, eventType);
            }
        }.runTask(plugin);
    }
}
