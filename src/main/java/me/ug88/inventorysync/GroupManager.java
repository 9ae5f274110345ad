/*
 * Keeps named groups of players whose inventories, armor, off-hand item and experience are
 * mirrored, and saves each group's members and owner to groups.yml. A player joins a group only
 * with an empty inventory, either by accepting a timed invite or through an accepted join request.
 * Leaving, deleting a group and disconnecting wipe inventories. Inventory events come in through
 * the public trackInventoryChange, which compares the player's contents with a stored snapshot
 * and, on a difference, counts the change and pushes the player's state to every other online
 * member. Only member sets and owners are written to disk, so invites, snapshots and counters
 * start empty after a restart.
 */
package me.ug88.inventorysync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class GroupManager {
    private final InventorySync plugin;
    /**
     * Group name to its member UUIDs. playerGroups is the reverse index, and each method that
     * changes membership updates both maps together.
     */
    private final Map<String, Set<UUID>> groups;
    /**
     * Holds one group name per player, so a player belongs to at most one group at a time.
     * getPlayerGroup, isInGroup and trackInventoryChange all resolve the group through this map.
     */
    private final Map<UUID, String> playerGroups;
    /**
     * Read once at construction from groups.max-size, defaulting to 5. A group that already has
     * this many members rejects further joins, so with 5 a sixth player is refused.
     */
    private final int maxGroupSize;
    /**
     * Epoch milliseconds of each group's last full sync. performFullSync writes it, and it is
     * dropped when a group's snapshots run out or the group is deleted.
     */
    private final Map<String, Long> lastGroupSync = new HashMap<>();
    /**
     * Per group and per player, a snapshot of the full getContents array that trackInventoryChange
     * compares against to detect real changes. A group with no entry here is never synced by that
     * path.
     */
    private final Map<String, Map<UUID, ItemStack[]>> lastKnownInventories = new HashMap<>();
    private final InventoryManager inventoryManager;
    /**
     * Invited player to a map of group name to invite time in epoch milliseconds, so one player
     * can hold invites to several groups at once.
     */
    private final Map<UUID, Map<String, Long>> pendingGroupInvites = new HashMap<>();
    /**
     * Invited player to whoever sent the most recent invite. A later invite overwrites the earlier
     * inviter, whatever the group.
     */
    private final Map<UUID, UUID> pendingGroupInviters = new HashMap<>();
    /**
     * The expiry task compares invite age against this value. If it were larger than the task's
     * 1200-tick delay, the task would find the invite too young and leave it in place.
     */
    private final long GROUP_INVITE_EXPIRY = 60000; // 60 saniye

    // Önemli eventler listesi (desteklenen event tipleri)
    private final Set<String> MAJOR_EVENTS = new HashSet<>(Arrays.asList(
        "DEATH",             // Oyuncu öldüğünde
        "JOIN",              // Oyuncu bağlandığında
        "QUIT",              // Oyuncu bağlantıyı kestiğinde
        "WORLD_CHANGE",      // Dünya değişikliği
        "RESPAWN"            // Respawn olunca
    ));

    // Son envanter değişikliklerini takip etmek için
    private final Map<String, Map<UUID, Long>> lastInventoryChange = new HashMap<>();
    /**
     * Number of tracked changes per group since the last full sync. It is reset to 0 each time it
     * reaches MAX_CHANGES_BEFORE_FULL_SYNC.
     */
    private final Map<String, Integer> changeCounter = new HashMap<>();
    /**
     * Compared with >=, so the full sync fires on the very change that brings the counter to 5.
     */
    private final int MAX_CHANGES_BEFORE_FULL_SYNC = 5; // 5 değişiklikten sonra full sync yap

    // Mesaj tekrarını önlemek için
    private final Map<UUID, Long> lastMessageTime = new HashMap<>();
    /**
     * In milliseconds. canSendMessage refuses a second message to the same player within this
     * window.
     */
    private final long MESSAGE_COOLDOWN = 5000; // 5 saniye

    // Grup sahipliği takibi
    private final Map<String, UUID> groupOwners = new HashMap<>();

    /**
     * Reads the size limit and inventory manager from the plugin, then restores groups from disk
     * so lookups work right after construction.
     */
    public GroupManager(InventorySync plugin) {
        this.plugin = plugin;
        this.groups = new HashMap<>();
        this.playerGroups = new HashMap<>();
        this.maxGroupSize = plugin.getConfig().getInt("groups.max-size", 5);
        this.inventoryManager = plugin.getInventoryManager();
        loadGroups();
    }

    /**
     * Fails without changing anything if the name is taken or the owner's inventory is not empty.
     * On success the owner is the only member, is recorded as owner, and the group is saved to
     * disk.
     */
    public boolean createGroup(Player owner, String groupName) {
        if (groups.containsKey(groupName)) {
            owner.sendMessage(plugin.getMessageManager().getMessage("group_not_found"));
            return false;
        }

        // Which slots count as empty depends on the sync flags read by isInventoryEmpty.
        if (!isInventoryEmpty(owner)) {
            owner.sendMessage(plugin.getMessageManager().getMessage("inventory_not_empty_create"));
            return false;
        }

        Set<UUID> members = new HashSet<>();
        members.add(owner.getUniqueId());
        
        groups.put(groupName, members);
        playerGroups.put(owner.getUniqueId(), groupName);

        // Grup sahibini kaydet
        groupOwners.put(groupName, owner.getUniqueId());

        owner.sendMessage(plugin.getMessageManager().getMessageString("group_created")
            .replace("%group%", groupName));
        saveGroups();
        return true;
    }

    /**
     * Records a pending invite for the target, sends a chat message whose click runs the join
     * command for this group, and schedules expiry after 1200 ticks (60 seconds at 20 ticks per
     * second). The target must not already be in any group. Inviting again to the same group only
     * refreshes the timestamp.
     */
    public void inviteToGroup(Player inviter, Player target, String groupName) {
        if (!groups.containsKey(groupName)) {
            inviter.sendMessage(plugin.getMessageManager().getMessage("group_not_found"));
            return;
        }

        if (playerGroups.containsKey(target.getUniqueId())) {
            inviter.sendMessage(plugin.getMessageManager().getMessage("player_already_in_group"));
            return;
        }

        // Daveti kaydet
        pendingGroupInvites.computeIfAbsent(target.getUniqueId(), k -> new HashMap<>())
            .put(groupName, System.currentTimeMillis());
        // Only the latest inviter is kept per target, so the expiry notice goes to the inviter
        // captured by this particular task.
        pendingGroupInviters.put(target.getUniqueId(), inviter.getUniqueId());

        // Bildirim mesajını Paper API ile güncelle
        Component message = Component.empty()
            .append(LegacyComponentSerializer.legacyAmpersand().deserialize(
                "&a✉ &e" + inviter.getName() + " &ainvited you to group &e" + groupName + "&a!\n"))
            .append(LegacyComponentSerializer.legacyAmpersand().deserialize(
                "&7Click here to &a&lJOIN"))
            .clickEvent(ClickEvent.runCommand("/invsync join " + groupName));

        // Mesajı Paper formatında gönder
        target.sendMessage(message);

        inviter.sendMessage(plugin.getMessageManager().getMessageString("group_invite_sent")
            .replace("%player%", target.getName())
            .replace("%group%", groupName));

        // Daveti süresi sonunda temizle
        new BukkitRunnable() {
            @Override
            public void run() {
                // The task reads the state again because the invite may already be gone when it
                // fires (accepted in joinGroup or removed by deleteGroup). In that case it does
                // nothing.
                Map<String, Long> playerInvites = pendingGroupInvites.get(target.getUniqueId());
                if (playerInvites != null) {
                    Long inviteTime = playerInvites.get(groupName);
                    // The age check keeps a refreshed invite alive. Example: invite at 0 ms,
                    // re-invite to the same group at 30000 ms. The first task fires near 60000 ms,
                    // sees an age of 30000 and does nothing; the second task removes the invite
                    // near 90000 ms.
                    if (inviteTime != null && System.currentTimeMillis() - inviteTime >= GROUP_INVITE_EXPIRY) {
                        playerInvites.remove(groupName);
                        // The inviter record is shared by all of the target's invites, so it is
                        // dropped only when the target has none left.
                        if (playerInvites.isEmpty()) {
                            pendingGroupInvites.remove(target.getUniqueId());
                            pendingGroupInviters.remove(target.getUniqueId());
                        }
                        // Davet süresi dolduğunda bildirim gönder
                        target.sendMessage(plugin.getMessageManager().getMessageString("group_invite_expired")
                            .replace("%group%", groupName));
                        // İsteği gönderen oyuncuya da bildir
                        Player inviterPlayer = Bukkit.getPlayer(inviter.getUniqueId());
                        // The inviter is looked up again by UUID because they may have gone
                        // offline during the minute. An offline inviter gets no notice.
                        if (inviterPlayer != null) {
                            inviterPlayer.sendMessage(plugin.getMessageManager().getMessageString("group_invite_expired_sender")
                                .replace("%player%", target.getName())
                                .replace("%group%", groupName));
                        }
                    }
                }
            }
        }.runTaskLater(plugin, 20L * 60); // 60 saniye sonra
    }

    /**
     * Accepts a pending invite after checks in this order: the group exists, an invite is pending,
     * the joiner's inventory is empty, the group is below maxGroupSize, and each online member's
     * inventory is empty. Only then is the invite consumed, so a failed check leaves the invite in
     * place until it expires.
     */
    public void joinGroup(Player player, String groupName) {
        if (!groups.containsKey(groupName)) {
            player.sendMessage(plugin.getMessageManager().getMessage("group_not_found"));
            return;
        }

        // Check for pending invitation
        Map<String, Long> playerInvites = pendingGroupInvites.get(player.getUniqueId());
        if (playerInvites == null || !playerInvites.containsKey(groupName)) {
            player.sendMessage(plugin.getMessageManager().getMessage("no_group_invite"));
            return;
        }

        if (!isInventoryEmpty(player)) {
            player.sendMessage(plugin.getMessageManager().getMessage("inventory_not_empty"));
            return;
        }

        Set<UUID> members = groups.get(groupName);
        if (members.size() >= maxGroupSize) {
            player.sendMessage(plugin.getMessageManager().getMessage("group_full"));
            return;
        }
        
        // Önce tüm grup üyelerinin envanterlerini kontrol et
        for (UUID memberId : members) {
            Player member = Bukkit.getPlayer(memberId);
            // Bukkit.getPlayer gives null for offline members, so only online members can block
            // the join.
            if (member != null && !isInventoryEmpty(member)) {
                player.sendMessage(plugin.getMessageManager().getMessageString("group_members_inventory_not_empty")
                    .replace("%player%", member.getName()));
                return; // İlk bulunan dolu envantere göre işlemi durdur
            }
        }
        
        // Davet başarıyla kabul edilir
        playerInvites.remove(groupName);
        if (playerInvites.isEmpty()) {
            pendingGroupInvites.remove(player.getUniqueId());
        }
        // The inviter record is cleared here even if invites to other groups remain.
        pendingGroupInviters.remove(player.getUniqueId());
        
        // Gruba ekle
        members.add(player.getUniqueId());
        playerGroups.put(player.getUniqueId(), groupName);
        
        String joinMessage = plugin.getMessageManager().getMessageString("player_joined_group")
            .replace("%player%", player.getName())
            .replace("%group%", groupName);
        
        // Broadcast after adding, so the new member also gets the join message.
        broadcastToGroup(groupName, joinMessage);
        saveGroups();
        
        // Son bilinen envantere ekle
        if (!lastKnownInventories.containsKey(groupName)) {
            lastKnownInventories.put(groupName, new HashMap<>());
        }
        lastKnownInventories.get(groupName).put(
            player.getUniqueId(), 
            player.getInventory().getContents().clone()
        );
    }

    /**
     * Removes the player from both maps and wipes their inventory and experience. The group itself
     * is removed when its last member leaves.
     */
    public void leaveGroup(Player player) {
        String groupName = playerGroups.get(player.getUniqueId());
        if (groupName == null) {
            player.sendMessage(plugin.getMessageManager().getMessage("not_in_group"));
            return;
        }

        Set<UUID> members = groups.get(groupName);
        members.remove(player.getUniqueId());
        playerGroups.remove(player.getUniqueId());
        
        // Clear player's inventory
        clearPlayerInventory(player);
        player.sendMessage(plugin.getMessageManager().getMessage("inventory_cleared_leave"));
        
        if (members.isEmpty()) {
            groups.remove(groupName);
        }
        
        player.sendMessage(plugin.getMessageManager().getMessageString("left_group")
            .replace("%group%", groupName));

        String leaveMessage = plugin.getMessageManager().getMessageString("player_left_group")
            .replace("%player%", player.getName())
            .replace("%group%", groupName);
        
        // The leaver is already out of the member set, so they get left_group but not this
        // broadcast. If the group was just removed, the broadcast finds no members and sends
        // nothing.
        broadcastToGroup(groupName, leaveMessage);
        saveGroups();
        
        // Grup artık boşsa son bilinen envanter verilerini temizle
        if (lastKnownInventories.containsKey(groupName)) {
            lastKnownInventories.get(groupName).remove(player.getUniqueId());
            
            if (lastKnownInventories.get(groupName).isEmpty()) {
                lastKnownInventories.remove(groupName);
                lastGroupSync.remove(groupName);
            }
        }
    }

    /**
     * Parses '&' legacy colour codes such as &a once per member. Members who are not online are
     * skipped, and an unknown group name sends nothing.
     */
    public void broadcastToGroup(String groupName, String message) {
        Set<UUID> members = groups.get(groupName);
        if (members != null) {
            for (UUID memberId : members) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && member.isOnline()) {
                    // Convert legacy color codes
                    member.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
                }
            }
        }
    }

    /**
     * Same member lookup and online filter as the String overload, but sends an already built
     * Component without parsing.
     */
    private void broadcastToGroup(String groupName, Component message) {
        Set<UUID> members = groups.get(groupName);
        if (members != null) {
            for (UUID memberId : members) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && member.isOnline()) {
                    member.sendMessage(message);
                }
            }
        }
    }

    /**
     * Returns the stored set itself, so a caller's changes alter the group. An unknown name gets a
     * new empty set that is not stored anywhere.
     */
    public Set<UUID> getGroupMembers(String groupName) {
        return groups.getOrDefault(groupName, new HashSet<>());
    }

    public String getPlayerGroup(UUID playerId) {
        return playerGroups.get(playerId);
    }

    /**
     * Rewrites the groups and owners sections of groups.yml from memory on each call, so groups
     * removed in memory also disappear from disk. Members are stored as UUID strings.
     */
    private void saveGroups() {
        FileConfiguration config = plugin.getConfigManager("groups.yml");
        Map<String, List<String>> groupData = new HashMap<>();
        Map<String, String> ownerData = new HashMap<>();
        
        for (Map.Entry<String, Set<UUID>> entry : groups.entrySet()) {
            List<String> memberIds = entry.getValue().stream()
                .map(UUID::toString)
                .collect(Collectors.toList());
            groupData.put(entry.getKey(), memberIds);
            // A group without a recorded owner is saved with no owners entry.
            if (groupOwners.containsKey(entry.getKey())) {
                ownerData.put(entry.getKey(), groupOwners.get(entry.getKey()).toString());
            }
        }
        
        config.set("groups", groupData);
        config.set("owners", ownerData);
        plugin.saveConfigManager(config, "groups.yml");
    }

    /**
     * Rebuilds groups and playerGroups from groups.yml. An invalid member UUID is logged and
     * skipped while the rest of the group still loads. If a UUID is listed under two groups, the
     * group processed later wins in playerGroups.
     */
    private void loadGroups() {
        FileConfiguration config = plugin.getConfigManager("groups.yml");
        if (config.contains("groups")) {
            for (String groupName : config.getConfigurationSection("groups").getKeys(false)) {
                Set<UUID> members = new HashSet<>();
                for (String memberId : config.getStringList("groups." + groupName)) {
                    try {
                        UUID uuid = UUID.fromString(memberId);
                        members.add(uuid);
                        playerGroups.put(uuid, groupName);
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid UUID in groups.yml: " + memberId);
                    }
                }
                groups.put(groupName, members);
                // An owner is restored only when the owners section has an entry under this group
                // name.
                String ownerId = config.getString("owners." + groupName, null);
                if (ownerId != null) {
                    groupOwners.put(groupName, UUID.fromString(ownerId));
                }
                // trackInventoryChange skips groups without this map, so loaded groups need it to sync.
                lastKnownInventories.put(groupName, new HashMap<>());
            }
        }
    }

    /**
     * Copies the source's storage slots to every other online member, plus armor, off-hand and
     * experience, each only when its sync flag is on. The source's snapshot is refreshed first, so
     * unchanged contents are not synced again on the next tracked event.
     */
    public void syncGroupInventory(Player source, String groupName, String eventType) {
        try {
            Set<UUID> members = groups.get(groupName);
            if (members == null) {
                if (plugin.getConfig().getBoolean("debug.verbose", false)) {
                    plugin.getLogger().warning("Attempted to sync non-existent group: " + groupName);
                }
                return;
            }

            // Feature flag check
            if (!plugin.getConfig().getBoolean("group-sync.enable-tracking", true)) {
                return;
            }

            // Kaynak oyuncunun envanterini kopyala
            ItemStack[] mainContents = source.getInventory().getStorageContents().clone();
            ItemStack[] armorContents = source.getInventory().getArmorContents().clone();
            ItemStack offhandItem = source.getInventory().getItemInOffHand().clone();
            int level = source.getLevel();
            float exp = source.getExp();

            // Son bilinen envanteri güncelle
            if (!lastKnownInventories.containsKey(groupName)) {
                lastKnownInventories.put(groupName, new HashMap<>());
            }
            // Only the source's snapshot is updated. Receiving members keep their older snapshots,
            // so their next tracked event compares against those.
            lastKnownInventories.get(groupName).put(source.getUniqueId(), source.getInventory().getContents().clone());

            // Only events in MAJOR_EVENTS produce a chat notice. WORLD_CHANGE and RESPAWN fall
            // through to the default group_inventory_synced text.
            boolean isMajorEvent = MAJOR_EVENTS.contains(eventType);
            
            for (UUID memberId : members) {
                // The source is skipped so its own inventory is never overwritten.
                if (memberId.equals(source.getUniqueId())) continue;
                
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && member.isOnline()) {
                    // The inner try means a failure for one member is logged and reported to that
                    // member while the loop goes on to the others.
                    try {
                        member.getInventory().setStorageContents(mainContents);
                        if (plugin.getConfig().getBoolean("sync.sync-armor", true)) {
                            member.getInventory().setArmorContents(armorContents);
                        }
                        if (plugin.getConfig().getBoolean("sync.sync-offhand", true)) {
                            member.getInventory().setItemInOffHand(offhandItem);
                        }
                        if (plugin.getConfig().getBoolean("sync.sync-experience", true)) {
                            member.setLevel(level);
                            member.setExp(exp);
                        }
                        
                        // Sends the changed slots to the member's client so they show at once.
                        member.updateInventory();

                        // Major event bildirimini gönder
                        if (isMajorEvent) {
                            String message = switch(eventType) {
                                case "DEATH" -> 
                                    plugin.getMessageManager().getMessageString("group_member_died")
                                        .replace("%player%", source.getName());
                                case "QUIT" -> 
                                    plugin.getMessageManager().getMessageString("group_member_left")
                                        .replace("%player%", source.getName());
                                case "JOIN" -> 
                                    plugin.getMessageManager().getMessageString("group_member_joined")
                                        .replace("%player%", source.getName());
                                default -> 
                                    plugin.getMessageManager().getMessageString("group_inventory_synced")
                                        .replace("%player%", source.getName());
                            };
                            member.sendMessage(message);
                        }
                    } catch (Exception e) {
                        plugin.getLogger().severe("Error syncing inventory from " + source.getName() + 
                            " to " + member.getName() + " in group " + groupName + ": " + e.getMessage());
                        member.sendMessage(plugin.getMessageManager().getMessage("group_sync_failed"));
                    }
                }
            }
        } catch (Exception e) {
            // Catches failures outside the per-member loop, such as reading the source inventory,
            // and tells the source.
            plugin.getLogger().severe("Critical error during group sync: " + e.getMessage());
            source.sendMessage(plugin.getMessageManager().getMessage("group_sync_error"));
        }
    }

    /**
     * Does nothing for players outside a group or for groups with no snapshot map. Otherwise it
     * syncs only when the player has no snapshot or the current contents differ from it.
     */
    public void trackInventoryChange(Player player, String eventType) {
        String groupName = playerGroups.get(player.getUniqueId());
        if (groupName == null) return;
        
        Map<UUID, ItemStack[]> groupInventories = lastKnownInventories.get(groupName);
        if (groupInventories == null) return;

        // Envanter değiştiyse takip et ve senkronize et
        ItemStack[] lastKnown = groupInventories.get(player.getUniqueId());
        // Counting runs before the sync. On the fifth counted change the private tracker runs a
        // full sync, and then syncGroupInventory runs as well.
        if (lastKnown == null || !inventoriesEqual(lastKnown, player.getInventory().getContents())) {
            trackInventoryChange(groupName, player, eventType);
            syncGroupInventory(player, groupName, eventType);
        }
    }

    /**
     * Compares slot by slot. Arrays of different lengths are unequal.
     */
    private boolean inventoriesEqual(ItemStack[] inv1, ItemStack[] inv2) {
        if (inv1.length != inv2.length) return false;
        
        for (int i = 0; i < inv1.length; i++) {
            if (!itemStacksEqual(inv1[i], inv2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two empty (null) slots count as equal. Otherwise ItemStack.equals decides, so a different
     * amount in the same slot counts as a change.
     */
    private boolean itemStacksEqual(ItemStack item1, ItemStack item2) {
        if (item1 == null && item2 == null) return true;
        if (item1 == null || item2 == null) return false;
        return item1.equals(item2);
    }

    public boolean isInGroup(UUID playerId) {
        return playerGroups.containsKey(playerId);
    }

    /**
     * Returns a copy of the names, so the caller may change the list freely.
     */
    public List<String> getGroupNames() {
        return new ArrayList<>(groups.keySet());
    }

    /**
     * Gives zero or one element, since a player maps to a single group.
     */
    public List<String> getPlayerGroups(UUID playerId) {
        String group = playerGroups.get(playerId);
        return group != null ? Collections.singletonList(group) : new ArrayList<>();
    }

    /**
     * Storage slots are always checked. Armor and off-hand count only when their sync flags are
     * on, so with sync-armor false a player wearing armor still counts as empty. Air items count
     * as empty.
     */
    public boolean isInventoryEmpty(Player player) {
        // Ana envanter kontrolü
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && !item.getType().isAir()) {
                return false;
            }
        }
        
        // Zırh kontrolü
        if (plugin.getConfig().getBoolean("sync.sync-armor", true)) {
            for (ItemStack item : player.getInventory().getArmorContents()) {
                if (item != null && !item.getType().isAir()) {
                    return false;
                }
            }
        }
        
        // Offhand kontrolü
        if (plugin.getConfig().getBoolean("sync.sync-offhand", true)) {
            ItemStack offhand = player.getInventory().getItemInOffHand();
            if (offhand != null && !offhand.getType().isAir()) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Wipes each online member's inventory, tells the group, then removes the memberships,
     * snapshots, sync time and pending invites for this name. Offline members' inventories are not
     * cleared here.
     */
    public boolean deleteGroup(String groupName, Player deleter) {
        if (!groups.containsKey(groupName)) {
            deleter.sendMessage(plugin.getMessageManager().getMessage("group_not_found"));
            return false;
        }

        Set<UUID> members = groups.get(groupName);
        
        // Tüm üyelerin envanterini temizle
        for (UUID memberId : members) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                clearPlayerInventory(member);
                member.sendMessage(plugin.getMessageManager().getMessage("inventory_cleared_group_delete"));
            }
        }

        String deleteMessage = plugin.getMessageManager().getMessageString("group_deleted_notification")
            .replace("%player%", deleter.getName())
            .replace("%group%", groupName);
        
        // Must run before groups.remove, because broadcastToGroup looks up members by name and
        // would find none afterwards.
        broadcastToGroup(groupName, deleteMessage);

        // Grup verilerini temizle
        for (UUID memberId : members) {
            playerGroups.remove(memberId);
        }
        groups.remove(groupName);
        lastKnownInventories.remove(groupName);
        lastGroupSync.remove(groupName);
        
        // Bekleyen daveti temizle
        for (Map<String, Long> invites : pendingGroupInvites.values()) {
            invites.remove(groupName);
        }

        saveGroups();
        return true;
    }

    /**
     * Stores the change time and increments the group's counter. When the counter reaches
     * MAX_CHANGES_BEFORE_FULL_SYNC it forces a full sync from this player and resets. Example:
     * counter 4 becomes 5, the full sync runs, the counter is set to 0. Does nothing when
     * group-sync.enable-tracking is false.
     */
    private void trackInventoryChange(String groupName, Player player, String eventType) {
        try {
            if (!plugin.getConfig().getBoolean("group-sync.enable-tracking", true)) return;

            long currentTime = System.currentTimeMillis();
            lastInventoryChange.computeIfAbsent(groupName, k -> new HashMap<>())
                             .put(player.getUniqueId(), currentTime);
            
            int changes = changeCounter.getOrDefault(groupName, 0) + 1;
            changeCounter.put(groupName, changes);
            
            // Logs each change only when detailed-tracking is on; it defaults to off.
            if (plugin.getConfig().getBoolean("group-sync.detailed-tracking", false)) {
                plugin.getLogger().info(String.format("Inventory change tracked - Group: %s, Player: %s, Event: %s, Changes: %d", 
                    groupName, player.getName(), eventType, changes));
            }
            
            if (changes >= MAX_CHANGES_BEFORE_FULL_SYNC) {
                performFullSync(groupName, player);
                changeCounter.put(groupName, 0);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error tracking inventory change: " + e.getMessage());
        }
    }

    /**
     * Unlike syncGroupInventory, copies armor, off-hand and experience regardless of the sync
     * flags and sends no chat notice. Afterwards it refreshes the source snapshot and records
     * lastGroupSync.
     */
    private void performFullSync(String groupName, Player source) {
        try {
            Set<UUID> members = groups.get(groupName);
            if (members == null) return;

            ItemStack[] mainContents = source.getInventory().getStorageContents().clone();
            ItemStack[] armorContents = source.getInventory().getArmorContents().clone();
            ItemStack offhandItem = source.getInventory().getItemInOffHand().clone();
            int level = source.getLevel();
            float exp = source.getExp();

            for (UUID memberId : members) {
                if (memberId.equals(source.getUniqueId())) continue;

                Player member = Bukkit.getPlayer(memberId);
                if (member != null && member.isOnline()) {
                    try {
                        // Tam senkronizasyon - tüm öğeleri senkronize et
                        member.getInventory().setStorageContents(mainContents);
                        member.getInventory().setArmorContents(armorContents);
                        member.getInventory().setItemInOffHand(offhandItem);
                        member.setLevel(level);
                        member.setExp(exp);
                        member.updateInventory();
                    } catch (Exception e) {
                        plugin.getLogger().severe("Error during full sync for player " + member.getName() + ": " + e.getMessage());
                    }
                }
            }

            // The snapshot refresh needs the group's entry in lastKnownInventories, which the
            // public trackInventoryChange has already confirmed before reaching this path.
            lastKnownInventories.get(groupName).put(source.getUniqueId(), source.getInventory().getContents().clone());
            lastGroupSync.put(groupName, System.currentTimeMillis());
        } catch (Exception e) {
            plugin.getLogger().severe("Error performing full sync: " + e.getMessage());
        }
    }

    /**
     * Allows one message per player per 5000 ms and stores the time only when it allows one.
     * Example: last send at 1000; a call at 4000 gets false (3000 < 5000) and keeps 1000; a call
     * at 7000 gets true and stores 7000.
     */
    private boolean canSendMessage(UUID playerId) {
        long currentTime = System.currentTimeMillis();
        Long lastTime = lastMessageTime.get(playerId);
        
        if (lastTime != null && (currentTime - lastTime) < MESSAGE_COOLDOWN) {
            return false;
        }
        
        lastMessageTime.put(playerId, currentTime);
        return true;
    }

    /**
     * Adds the requester to the accepter's group without looking at pending invites. It checks
     * only the group size and that online members' inventories are empty.
     */
    public void acceptJoinRequest(Player accepter, Player requester) {
        try {
            String groupName = playerGroups.get(accepter.getUniqueId());
            if (groupName == null) {
                accepter.sendMessage(plugin.getMessageManager().getMessage("not_in_group"));
                return;
            }
            
            Set<UUID> members = groups.get(groupName);
            if (members.size() >= maxGroupSize) {
                accepter.sendMessage(plugin.getMessageManager().getMessage("group_full"));
                return;
            }
            
            // Grup üyelerinin envanterini kontrol et
            for (UUID memberId : members) {
                Player member = Bukkit.getPlayer(memberId);
                // Any one non-empty online inventory, including the accepter's, ends the request.
                if (member != null && !isInventoryEmpty(member)) {
                    accepter.sendMessage(plugin.getMessageManager().getMessageString("inventory_not_empty_group"));
                    return;
                }
            }

            // Oyuncuyu gruba ekle
            members.add(requester.getUniqueId());
            playerGroups.put(requester.getUniqueId(), groupName);
            
            // Gruba mesaj gönder
            String acceptMessage = plugin.getMessageManager().getMessageString("group_join_accepted")
                .replace("%player%", requester.getName())
                .replace("%group%", groupName);
            
            broadcastToGroup(groupName, acceptMessage);
            
            // Grup verilerini kaydet
            saveGroups();
            
            // Son bilinen envantere ekle
            if (!lastKnownInventories.containsKey(groupName)) {
                lastKnownInventories.put(groupName, new HashMap<>());
            }
            lastKnownInventories.get(groupName).put(
                requester.getUniqueId(), 
                requester.getInventory().getContents().clone()
            );
        } catch (Exception e) {
            plugin.getLogger().severe("Error accepting join request: " + e.getMessage());
            // The exception message fills the %error% placeholder shown to the accepter.
            accepter.sendMessage(plugin.getMessageManager().getMessageString("group_join_error")
                .replace("%error%", e.getMessage()));
        }
    }

    /**
     * Empties storage, armor and off-hand, sets level and XP progress to zero, then sends the
     * result to the client. Callers handle their own messages.
     */
    public void clearPlayerInventory(Player player) {
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        player.getInventory().setItemInOffHand(null);
        player.setExp(0);
        player.setLevel(0);
        player.updateInventory();
    }

    /**
     * Tracks and syncs the quitter's last change first, so the other members keep the latest
     * items, and only then wipes the quitter's inventory.
     */
    public void handlePlayerDisconnect(Player player) {
        String groupName = playerGroups.get(player.getUniqueId());
        if (groupName == null) return;

        Set<UUID> members = groups.get(groupName);
        if (members == null) return;

        try {
            // Son değişikliği kaydet
            trackInventoryChange(player, "QUIT");
            
            // Oyuncunun envanterini temizle
            clearPlayerInventory(player);

            // Eğer grupta 2 oyuncu varsa ve biri çıkıyorsa, diğer oyuncunun envanterini de temizle
            if (members.size() == 2) {
                // With exactly two members the group is dissolved: the other player is wiped if
                // online, both memberships and the group are removed, and no broadcast is sent.
                // With more members only the quitter is removed and the rest are told.
                for (UUID memberId : members) {
                    if (!memberId.equals(player.getUniqueId())) {
                        Player remainingPlayer = Bukkit.getPlayer(memberId);
                        if (remainingPlayer != null && remainingPlayer.isOnline()) {
                            clearPlayerInventory(remainingPlayer);
                            remainingPlayer.sendMessage(plugin.getMessageManager().getMessage("inventory_cleared_last_member"));
                        }
                        playerGroups.remove(memberId);
                    }
                }
                playerGroups.remove(player.getUniqueId());
                groups.remove(groupName);
            } else {
                members.remove(player.getUniqueId());
                playerGroups.remove(player.getUniqueId());
                
                // Gruba bilgi ver
                String disconnectMessage = plugin.getMessageManager().getMessageString("player_disconnected")
                    .replace("%player%", player.getName())
                    .replace("%group%", groupName);
                
                broadcastToGroup(groupName, disconnectMessage);
            }

            saveGroups();
            
            // Son bilinen envanter verilerini temizle
            if (lastKnownInventories.containsKey(groupName)) {
                lastKnownInventories.get(groupName).remove(player.getUniqueId());
                if (lastKnownInventories.get(groupName).isEmpty()) {
                    lastKnownInventories.remove(groupName);
                    lastGroupSync.remove(groupName);
                }
            }
        } catch (Exception e) {
            // Failures are only logged; steps that already ran are not undone.
            plugin.getLogger().severe("Error handling player disconnect for " + player.getName() + ": " + e.getMessage());
        }
    }

    // Grup sahibi kontrolü
    public boolean isGroupOwner(Player player, String groupName) {
        // Gives false when no owner is recorded for the name, for example a group loaded without
        // an owners entry.
        UUID ownerId = groupOwners.get(groupName);
        return ownerId != null && ownerId.equals(player.getUniqueId());
    }
}
