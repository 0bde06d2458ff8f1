// Stand-in for the Paper API: a world of blocks (AIR where unset) and entities, kept in memory.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public Server getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z));
    }

    /** every block that was ever asked for, air included */
    public Collection<Block> getBlocks() {
        return blocks.values();
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = switch (type) {
            case BLOCK_DISPLAY -> new BlockDisplay(location);
            case MINECART -> new Entity(type, location);
            case PIG, COW, SHEEP, CHICKEN, ZOMBIE, VILLAGER -> new Mob(type, location);
            default -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
        entities.add(entity);
        return entity;
    }

    /** an item entity holding a copy of the stack, at that very spot */
    public Item dropItemNaturally(Location location, ItemStack stack) {
        Item item = new Item(location, stack.clone());
        entities.add(item);
        return item;
    }

    /** the entities not removed, players aside */
    public List<Entity> getEntities() {
        return entities.stream().filter(Entity::isValid).toList();
    }
}
