// Stand-in for the Paper API: the meta of a container item, holding a copy of a block's state.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public class BlockStateMeta extends ItemMeta {
    private BlockState state;

    public BlockState getBlockState() {
        return state;
    }

    /** stores a copy, so later changes to the state leave the item alone */
    public void setBlockState(BlockState state) {
        this.state = copy(state);
    }
}
