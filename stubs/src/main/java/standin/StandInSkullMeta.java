// Stand-in for the Minecraft server (not the real one): item meta behind the Bukkit ItemMeta API the InventorySaver plug-in calls.
package standin;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Skull item meta that keeps an owner name and id, which count toward emptiness, equality, hash
 * code and text; setting by name clears the id.
 */
public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {
    private static final long serialVersionUID = 1L;

    private String ownerName;
    private UUID ownerId;

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && ownerName == null && ownerId == null;
    }

    @Override
    public boolean setOwner(String owner) {
        this.ownerName = owner;
        this.ownerId = null;
        return true;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.ownerName = owner == null ? null : owner.getName();
        this.ownerId = owner == null ? null : owner.getUniqueId();
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(ownerName, ((StandInSkullMeta) obj).ownerName)
                && Objects.equals(ownerId, ((StandInSkullMeta) obj).ownerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), ownerName, ownerId);
    }

    @Override
    public String toString() {
        return "skull" + super.toString() + "{owner=" + ownerName + "/" + ownerId + "}";
    }
}
