// Stand-in for the Paper API: one spot of a world, holding its live state.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;
    BlockState state;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        setType(Material.AIR);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return state.getType();
    }

    /** the material's default data; a container gets a new empty inventory and no name, and nothing drops */
    public void setType(Material type) {
        setBlockData(type.createBlockData());
    }

    public void setBlockData(BlockData data) {
        state = BlockState.create(this, data.clone());
    }

    public BlockData getBlockData() {
        return state.data.clone();
    }

    public boolean isReplaceable() {
        return getType().isAir() || getType() == Material.SHORT_GRASS;
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /** a copy, written back by update() */
    public BlockState getState() {
        return getState(true);
    }

    public BlockState getState(boolean useSnapshot) {
        return useSnapshot ? state.copy(this) : state;
    }
}
