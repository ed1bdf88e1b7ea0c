// Part of the stand-in for the Paper server.
package org.example.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/** Meta of player heads: the owning player. Two heads are equal when their owners' ids are. */
public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {

    private OfflinePlayer owningPlayer;

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        owningPlayer = owner;
        return true;
    }

    private UUID ownerId() {
        return owningPlayer == null ? null : owningPlayer.getUniqueId();
    }

    @Override
    public StandInSkullMeta clone() {
        return (StandInSkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && other instanceof StandInSkullMeta skull
                && Objects.equals(ownerId(), skull.ownerId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), ownerId());
    }

    @Override
    void write(DataOutputStream out) throws IOException {
        super.write(out);
        UUID owner = ownerId();
        StandInItemFactory.writeString(out, owner == null ? null : owner.toString());
    }

    @Override
    void read(DataInputStream in) throws IOException {
        super.read(in);
        String owner = StandInItemFactory.readString(in);
        owningPlayer = owner == null ? null : Bukkit.getOfflinePlayer(UUID.fromString(owner));
    }
}
