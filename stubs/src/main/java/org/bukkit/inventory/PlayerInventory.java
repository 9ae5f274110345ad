// Stand-in for the Bukkit/Paper server API (not the real server): only what the plug-in and the console call.
// The real API's PlayerInventory is an interface; here this class holds the slots.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Slots 0-35 are storage, 36-39 armor and 40 the offhand, as getContents lists them. */
public class PlayerInventory implements Inventory {
    private final ItemStack[] slots = new ItemStack[41];
    private final Player holder;

    public PlayerInventory(Player holder) {
        this.holder = holder;
    }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    /** The inventory keeps its own copy, as a server does; null or air empties the slot. */
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(slots, 0, 36);
    }

    public void setStorageContents(ItemStack[] items) {
        setRange(0, 36, items);
    }

    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(slots, 36, 40);
    }

    public void setArmorContents(ItemStack[] items) {
        setRange(36, 40, items);
    }

    public ItemStack getItemInOffHand() {
        return slots[40] == null ? new ItemStack(Material.AIR) : slots[40];
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public Player getHolder() {
        return holder;
    }

    private void setRange(int from, int to, ItemStack[] items) {
        for (int i = from; i < to; i++) {
            setItem(i, items == null || i - from >= items.length ? null : items[i - from]);
        }
    }
}
