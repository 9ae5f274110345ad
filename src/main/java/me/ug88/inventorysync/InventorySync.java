package me.ug88.inventorysync;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for InventorySync
 */
public class InventorySync extends JavaPlugin {

    private InventoryManager inventoryManager;
    private MessageManager messageManager;
    private GroupManager groupManager;

    @Override
    public void onEnable() {
        // Check version support
        String serverVersion = Bukkit.getVersion();
        // Bukkit.getVersion() looks like "... (MC: 1.20.4)"; only the part after "(MC: " decides
        // support.
        if (!isSupportedVersion(serverVersion)) {
            getLogger().warning("InventorySync does not support your server version: " + serverVersion);
            // Keep this list in step with the prefixes checked in isSupportedVersion.
            getLogger().warning("Supported versions: 1.18.x, 1.19.x, 1.20.x");
            getLogger().warning("Disabling plugin...");
            getServer().getPluginManager().disablePlugin(this);
            // Returning here keeps a disabled plugin from building managers or registering
            // listeners and commands.
            return;
        }

        // Save default config files
        saveDefaultConfig();
        // The false flag keeps an existing messages.yml, so edited messages survive restarts.
        saveResource("messages.yml", false);

        // Initialize managers
        messageManager = new MessageManager(this);
        inventoryManager = new InventoryManager(this);
        groupManager = new GroupManager(this);

        // Register events
        getServer().getPluginManager().registerEvents(new PlayerListener(this, inventoryManager), this);

        // Register commands
        InvSyncCommand invSyncCommand = new InvSyncCommand(this, inventoryManager);
        // getCommand returns null for a command not declared in plugin.yml, so both commands must
        // be declared there.
        getCommand("invsync").setExecutor(invSyncCommand);
        getCommand("invsync").setTabCompleter(invSyncCommand);

        AdminCommand adminCommand = new AdminCommand(this, inventoryManager);
        getCommand("invsyncadmin").setExecutor(adminCommand);
        getCommand("invsyncadmin").setTabCompleter(adminCommand);

        getLogger().info("InventorySync by ExampleDev (EXD1) has been enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("InventorySync by ExampleDev (EXD1) has been disabled!");
    }

    public InventoryManager getInventoryManager() {
        return inventoryManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    /**
     * Get a configuration manager for a custom file
     * @param fileName The configuration file name
     * @return FileConfiguration object
     */
    public FileConfiguration getConfigManager(String fileName) {
        File configFile = new File(getDataFolder(), fileName);
        // Reads the file again on every call; a missing file gives an empty configuration.
        return YamlConfiguration.loadConfiguration(configFile);
    }

    /**
     * Save a configuration file
     * @param config The configuration to save
     * @param fileName The file name
     */
    public void saveConfigManager(FileConfiguration config, String fileName) {
        try {
            File configFile = new File(getDataFolder(), fileName);
            config.save(configFile);
        } catch (Exception e) {
            // Save failures are only logged; the caller is not told.
            getLogger().severe("Could not save " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Check if the server version is supported
     * @param version The server version string
     * @return true if supported, false otherwise
     */
    private boolean isSupportedVersion(String version) {
        // Extract the Minecraft version from the "(MC: x.y.z)" part of the Bukkit version string
        String[] parts = version.split("\\(MC: ");
        // Without an "(MC: " marker the version counts as unsupported.
        if (parts.length < 2) return false;

        // For example, "1.20.4)" becomes "1.20.4".
        String mcVersion = parts[1].replace(")", "").trim();

        // Check if it starts with 1.18, 1.19, or 1.20
        return mcVersion.startsWith("1.18") || mcVersion.startsWith("1.19") || mcVersion.startsWith("1.20");
    }
}
