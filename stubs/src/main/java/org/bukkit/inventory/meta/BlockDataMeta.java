// Stand-in for the Paper API: item meta holding a block's data.
package org.bukkit.inventory.meta;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockDataMeta {
    BlockData getBlockData(Material material);

    void setBlockData(BlockData blockData);
}
