// Stand-in for the Paper API: block data with a facing.
package org.bukkit.block.data;

import java.util.Set;

import org.bukkit.block.BlockFace;

public interface Directional {
    Set<BlockFace> getFaces();

    void setFacing(BlockFace facing);
}
