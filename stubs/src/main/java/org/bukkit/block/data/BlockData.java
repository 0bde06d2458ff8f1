// Stand-in for the Paper API: a block's material and, for containers, its facing.
package org.bukkit.block.data;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class BlockData implements Serializable, Cloneable {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return material.name();
    }

    /** data that faces one of the four horizontal directions */
    public static class Facing extends BlockData implements Directional {
        private BlockFace facing = BlockFace.NORTH;

        public Facing(Material material) {
            super(material);
        }

        @Override
        public Set<BlockFace> getFaces() {
            return EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
        }

        @Override
        public void setFacing(BlockFace facing) {
            // Any face is taken here, UP and DOWN too, while Paper's setFacing throws
            // IllegalArgumentException for a face not in getFaces().
            this.facing = facing;
        }

        @Override
        public String toString() {
            return super.toString() + "[facing=" + facing.name().toLowerCase() + "]";
        }
    }
}
