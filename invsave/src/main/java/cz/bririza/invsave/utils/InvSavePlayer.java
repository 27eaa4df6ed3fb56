/*
 * Tracks per-player plugin state in a static map keyed by the Bukkit Player: the menu each player
 * has open and an associated inventory. getPlayer finds a player only after addPlayer has been
 * called, and removePlayer drops the entry.
 */
package cz.bririza.invsave.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class InvSavePlayer {

	private static final HashMap<Player, InvSavePlayer> players = new HashMap<>();

	private final Player player;
	private MenuInventory menuInventory;
	private Inventory inventory;

	public InvSavePlayer(Player player) {
		this.player = player;
	}

	/**
	 * Scans every entry and compares UUIDs, so the cost grows with the number of tracked players.
	 * Returns null if none matches.
	 */
	public static InvSavePlayer getPlayer(UUID playerUUID) {
		for(Map.Entry<Player, InvSavePlayer> entry : players.entrySet()) {
			if(entry.getValue().getPlayer().getUniqueId().equals(playerUUID)) {
				return entry.getValue();
			}
		}

		return null;
	}

	public static InvSavePlayer getPlayer(String playerName) {
		for(Map.Entry<Player, InvSavePlayer> entry : players.entrySet()) {
			// The match is exact and case-sensitive, because String.equals is used.
			if (entry.getValue().getPlayer().getName().equals(playerName)) {
				return entry.getValue();
			}
		}

		return null;
	}

	public static InvSavePlayer getPlayer(Player player) {
		return players.get(player);
	}

	public static InvSavePlayer addPlayer(Player player) {
		InvSavePlayer invSavePlayer = new InvSavePlayer(player);
		// Adding the same Player again replaces the earlier entry with a fresh one, which loses
		// its open menu and inventory.
		players.put(player, invSavePlayer);

		return invSavePlayer;
	}

	public static void removePlayer(Player player) {
		players.remove(player);
	}

	public static Collection<InvSavePlayer> getPlayers() {
		// Returns the map's live values view, so later adds and removes show through it.
		return players.values();
	}

	public Player getPlayer() {
		return player;
	}

	public MenuInventory getOpenMenu() {
		return this.menuInventory;
	}

	public void setMenu(MenuInventory menuInventory) {
		this.menuInventory = menuInventory;
	}

	public Inventory getInventory() {
		return this.inventory;
	}

	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
	}

}
