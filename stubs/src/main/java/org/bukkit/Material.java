// Stand-in for the Paper API: the few materials the plug-in, the console and the tests use.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, OAK_PLANKS, SHORT_GRASS, CHEST(27), BARREL(27), FURNACE(3), DIAMOND(-1), STICK(-1);

    // inventory slots of a container block; 0 for other blocks, -1 for items that are not blocks
    private final int slots;

    Material() {
        this(0);
    }

    Material(int slots) {
        this.slots = slots;
    }

    public int getSlots() {
        return slots;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isBlock() {
        return slots >= 0;
    }

    public BlockData createBlockData() {
        return slots > 0 ? new BlockData.Facing(this) : new BlockData(this);
    }
}
