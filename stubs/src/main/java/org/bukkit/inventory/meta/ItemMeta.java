// Stand-in for the Paper API: what an item holds beyond its material and amount.
package org.bukkit.inventory.meta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Unlike Paper, where ItemMeta is an interface that is not Serializable and only some metas are
 * BlockDataMeta, every meta in this stub is a Serializable class that also holds block data.
 */
public class ItemMeta implements Serializable, BlockDataMeta {
    private BlockData blockData;

    @Override
    public BlockData getBlockData(Material material) {
        return blockData != null ? blockData.clone() : material.createBlockData();
    }

    @Override
    public void setBlockData(BlockData blockData) {
        this.blockData = blockData.clone();
    }

    @Override
    public ItemMeta clone() {
        return copy(this);
    }

    @SuppressWarnings("unchecked")
    static <T extends Serializable> T copy(T value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
