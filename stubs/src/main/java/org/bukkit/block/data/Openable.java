// Part of the stand-in for the Paper server.
package org.bukkit.block.data;

public interface Openable extends BlockData {

    boolean isOpen();

    void setOpen(boolean open);
}
