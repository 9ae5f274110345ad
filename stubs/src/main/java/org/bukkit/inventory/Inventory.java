// Stand-in for the Bukkit/Paper server API (not the real server): only what the plug-in and the console call.
package org.bukkit.inventory;

public interface Inventory {
    /** Every slot; an empty one is null. */
    ItemStack[] getContents();

    void clear();

    InventoryHolder getHolder();
}
