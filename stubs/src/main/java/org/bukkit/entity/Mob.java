// Stand-in for the Paper API: a living entity that notices its surroundings.
package org.bukkit.entity;

import org.bukkit.Location;

public class Mob extends LivingEntity {
    private boolean aware = true;

    public Mob(EntityType type, Location location) {
        super(type, location);
    }

    public boolean isAware() {
        return aware;
    }

    public void setAware(boolean aware) {
        this.aware = aware;
    }
}
