// Stand-in for the Paper API: an entity that shows a block, turned, moved and scaled by its transformation.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class BlockDisplay extends Entity {
    /**
     * Only two of the four values of Paper's Display.Billboard; VERTICAL and HORIZONTAL are
     * missing.
     */
    public enum Billboard {
        FIXED, CENTER
    }

    /**
     * Null until set, where Paper starts with air.
     */
    private BlockData block;
    private Billboard billboard = Billboard.FIXED;
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1));

    public BlockDisplay(Location location) {
        super(EntityType.BLOCK_DISPLAY, location);
    }

    public BlockData getBlock() {
        return block;
    }

    public void setBlock(BlockData block) {
        this.block = block;
    }

    public Billboard getBillboard() {
        return billboard;
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public Transformation getTransformation() {
        return copy(transformation);
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = copy(transformation);
    }

    private static Transformation copy(Transformation t) {
        return new Transformation(new Vector3f(t.getTranslation()), new Quaternionf(t.getLeftRotation()),
                new Vector3f(t.getScale()));
    }
}
