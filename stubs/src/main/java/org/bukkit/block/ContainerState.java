// Stand-in for the Paper API: the state of a chest, barrel or furnace.
package org.bukkit.block;

import org.bukkit.Nameable;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

public class ContainerState extends BlockState implements Container, Nameable {
    private final Inventory inventory;
    // kept as text so that an item holding this state can be serialized
    private String name;

    ContainerState(Block block, BlockData data, Inventory inventory, String name) {
        super(block, data);
        this.inventory = inventory;
        this.name = name;
    }

    @Override
    BlockState copy(Block block) {
        Inventory copy = new Inventory(inventory.getSize());
        copy.setContents(inventory.getContents());
        return new ContainerState(block, data.clone(), copy, name);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getSnapshotInventory() {
        return inventory;
    }

    @Override
    public Component customName() {
        return name == null ? null : Component.text(name);
    }

    @Override
    public void customName(Component name) {
        this.name = name == null ? null : ((TextComponent) name).content();
    }
}
