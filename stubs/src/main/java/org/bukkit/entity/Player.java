// Stand-in for the Bukkit/Paper server API (not the real server): only what the plug-in and the console call.
// The real API's Player is an interface; here this one class is the player that the console plays.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, OfflinePlayer {
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private boolean online;
    private int level;
    private float exp;

    /** Offline-mode id: the same name always gets the same UUID. */
    public Player(String name) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** Progress toward the next level, from 0 to 1. */
    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public void updateInventory() {
    }

    @Override
    public boolean isOp() {
        return Bukkit.getServer().isOp(name);
    }

    /** plugin.yml's default decides: true, false, or op (also for an undeclared permission). */
    @Override
    public boolean hasPermission(String permission) {
        String def = Bukkit.getServer().getPluginManager().getPermissionDefault(permission);
        return "true".equals(def) || !"false".equals(def) && isOp();
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().tell(name, message);
    }

    @Override
    public void sendMessage(Component message) {
        Bukkit.getServer().tell(name, message);
    }
}
