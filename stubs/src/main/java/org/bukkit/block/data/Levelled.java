// Part of the stand-in for the Paper server.
package org.bukkit.block.data;

public interface Levelled extends BlockData {

    int getLevel();

    int getMaximumLevel();

    void setLevel(int level);
}
