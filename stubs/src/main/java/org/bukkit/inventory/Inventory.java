// Stand-in for the Paper API: a container's slots.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Arrays;

public class Inventory implements Serializable {
    private final ItemStack[] contents;

    public Inventory(int size) {
        contents = new ItemStack[size];
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void setContents(ItemStack[] items) {
        clear();
        // Extra items are dropped; Paper throws IllegalArgumentException for an array too long.
        System.arraycopy(items, 0, contents, 0, Math.min(items.length, contents.length));
    }

    public void clear() {
        Arrays.fill(contents, null);
    }

    public void addItem(ItemStack item) {
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] == null) {
                contents[i] = item;
                return;
            }
        }
    }
}
