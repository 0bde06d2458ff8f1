// Stand-in for the Paper API: an entity's type and name, apart from any world.
package org.bukkit.entity;

import org.bukkit.Location;

import net.kyori.adventure.text.Component;

public record EntitySnapshot(EntityType type, String name) {
    public String getAsString() {
        return name == null ? type.name() : type + " " + name;
    }

    public Entity createEntity(Location to) {
        Entity entity = to.getWorld().spawnEntity(to, type);
        if (name != null) entity.customName(Component.text(name));
        return entity;
    }
}
