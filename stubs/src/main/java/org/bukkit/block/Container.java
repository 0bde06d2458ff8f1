// Stand-in for the Paper API: a block state with an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Container {
    Inventory getInventory();

    Inventory getSnapshotInventory();
}
