// Part of the stand-in for the Paper server.
package org.example.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/**
 * Meta of potions, splash and lingering potions: the base potion type. The API of this stand-in
 * has no setters for custom effects or a colour, so a potion never has either.
 */
public class StandInPotionMeta extends StandInItemMeta implements PotionMeta {

    private PotionType basePotionType;

    @Override
    public PotionType getBasePotionType() {
        return basePotionType;
    }

    @Override
    public void setBasePotionType(PotionType type) {
        basePotionType = type;
    }

    @Override
    public boolean hasColor() {
        return false;
    }

    @Override
    public boolean hasCustomEffects() {
        return false;
    }

    @Override
    public StandInPotionMeta clone() {
        return (StandInPotionMeta) super.clone();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && other instanceof StandInPotionMeta potion
                && basePotionType == potion.basePotionType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), basePotionType);
    }

    @Override
    void write(DataOutputStream out) throws IOException {
        super.write(out);
        StandInItemFactory.writeString(out, basePotionType == null ? null : basePotionType.name());
    }

    @Override
    void read(DataInputStream in) throws IOException {
        super.read(in);
        String type = StandInItemFactory.readString(in);
        basePotionType = type == null ? null : PotionType.valueOf(type);
    }
}
