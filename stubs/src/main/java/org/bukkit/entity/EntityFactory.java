// Stand-in for the Paper API: reads an entity snapshot from its text.
package org.bukkit.entity;

public class EntityFactory {
    public EntitySnapshot createEntitySnapshot(String input) {
        String[] parts = input.split(" ", 2);
        return new EntitySnapshot(EntityType.valueOf(parts[0]), parts.length > 1 ? parts[1] : null);
    }
}
