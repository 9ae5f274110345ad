/*
 * Keeps a list of linked names for each player under "links.<player>" in the invsync.yml
 * configuration, fetched through the plugin. Lookups only read it; each change edits the list,
 * sets it back and saves.
 */
package me.ug88.inventorysync;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

public class FriendManager {
	private final InventorySync plugin;

	public FriendManager(InventorySync plugin) {
		this.plugin = plugin;
	}

	public List<String> getFriends(String playerName) {
		FileConfiguration invsync = this.plugin.getConfigManager("invsync.yml");
		return invsync.getStringList("links."+playerName);
	}

	/**
	 * The check reads only playerName's list, so adding B to A's list does not make isLinked(B, A)
	 * true.
	 */
	public boolean isLinked(String playerName, String friendName) {
		return getFriends(playerName).contains(friendName);
	}

	public void addFriend(String playerName, String friendName) {
		FileConfiguration invsync = this.plugin.getConfigManager("invsync.yml");
		List<String> friends = invsync.getStringList("links."+playerName);
		// A name already in the list is skipped, and nothing is set or saved.
		if(!friends.contains(friendName)) {
			friends.add(friendName);
			// The list is set before saving so the saved configuration holds the edit.
			invsync.set("links."+playerName, friends);
			this.plugin.saveConfigManager(invsync, "invsync.yml");
		} 
	}

	public void removeFriend(String playerName, String friendName) {
		FileConfiguration invsync = this.plugin.getConfigManager("invsync.yml");
		List<String> friends = invsync.getStringList("links."+playerName);
		// An absent name leaves the file untouched. remove(Object) drops only the first match.
		if(friends.contains(friendName)) {
			friends.remove(friendName);
			invsync.set("links."+playerName, friends);
			this.plugin.saveConfigManager(invsync, "invsync.yml");		
		} 
	}
}
