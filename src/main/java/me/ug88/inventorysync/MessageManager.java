package me.ug88.inventorysync;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Gives the texts of messages.yml, as onEnable has saved it to the data folder, so a server
 * owner's edits are what players see. A key missing from the file shows as the key itself.
 */
public class MessageManager {

    private final FileConfiguration messages;

    public MessageManager(InventorySync plugin) {
        this.messages = plugin.getConfigManager("messages.yml");
    }

    /**
     * The prefix and the message, with & colour codes read.
     */
    public Component getMessage(String key) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(getMessageString(key));
    }

    /**
     * The prefix and the message with & codes left in, for callers that fill in placeholders.
     */
    public String getMessageString(String key) {
        return messages.getString("prefix", "") + messages.getString(key, key);
    }

    public Component getMessageNoPrefix(String key) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(messages.getString(key, key));
    }
}
