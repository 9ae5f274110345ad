// Stand-in for the Bukkit/Paper server API (not the real server): only what the plug-in and the console call.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, OAK_PLANKS, TORCH, DIAMOND, IRON_INGOT, APPLE, BREAD, COOKED_BEEF, DIAMOND_SWORD,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS, SHIELD;

    public boolean isAir() {
        return this == AIR;
    }
}
