// Stand-in for the Vault API (not the real library): only what the InventorySaver plug-in calls.
package net.milkbowl.vault.economy;

public class EconomyResponse {
}
