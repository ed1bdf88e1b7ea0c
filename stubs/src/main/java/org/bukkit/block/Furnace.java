// Part of the stand-in for the Paper server.
package org.bukkit.block;

public interface Furnace extends Container {

    int getCookTimeTotal();

    short getCookTime();

    void setCookTime(short cookTime);
}
