// Stand-in for the Paper API: a block's data (and, in ContainerState, its inventory and name).
package org.bukkit.block;

import java.io.Serializable;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

public class BlockState implements Serializable {
    // not kept in an item's stored state
    transient Block block;
    final BlockData data;

    BlockState(Block block, BlockData data) {
        this.block = block;
        this.data = data;
    }

    static BlockState create(Block block, BlockData data) {
        Material type = data.getMaterial();
        return type.getSlots() > 0 ? new ContainerState(block, data, new Inventory(type.getSlots()), null)
                : new BlockState(block, data);
    }

    BlockState copy(Block block) {
        return new BlockState(block, data.clone());
    }

    public Material getType() {
        return data.getMaterial();
    }

    public boolean update() {
        return update(false, true);
    }

    /** writes this state to its block; without force, only while the block still has this state's type */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != getType()) return false;
        block.state = copy(block);
        return true;
    }
}
