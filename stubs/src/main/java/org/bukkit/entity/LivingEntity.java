// Stand-in for the Paper API: an entity with AI, collision and damage flags.
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    /**
     * Paper puts the invulnerable flag on every Entity; here only living ones have it.
     */
    private boolean ai = true, collidable = true, invulnerable;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    public boolean hasAI() {
        return ai;
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public boolean isCollidable() {
        return collidable;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }
}
