// Part of the stand-in for the Paper server.
package org.bukkit.block;

/** A direction from a block, with the block offset it leads to (north is -z, east is +x, up is +y). */
public enum BlockFace {
    /**
     * Unlike Bukkit, there are no SELF or diagonal faces such as NORTH_EAST.
     */
    NORTH(0, 0, -1),
    EAST(1, 0, 0),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    UP(0, 1, 0),
    DOWN(0, -1, 0);

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() {
        return modX;
    }

    public int getModY() {
        return modY;
    }

    public int getModZ() {
        return modZ;
    }

    /** Whether this face points along exactly one axis (the six faces of a cube). */
    public boolean isCartesian() {
        return Math.abs(modX) + Math.abs(modY) + Math.abs(modZ) == 1;
    }

    /** The face pointing the other way. */
    public BlockFace getOppositeFace() {
        for (BlockFace face : values()) {
            if (face.modX == -modX && face.modY == -modY && face.modZ == -modZ) {
                return face;
            }
        }
        throw new AssertionError(this);
    }
}
