// Part of the stand-in for the Paper server.
package org.bukkit.block.data;

public interface Lightable extends BlockData {

    boolean isLit();

    void setLit(boolean lit);
}
