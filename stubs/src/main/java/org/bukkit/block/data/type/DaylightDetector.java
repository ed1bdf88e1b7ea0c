// Part of the stand-in for the Paper server.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface DaylightDetector extends BlockData {
}
