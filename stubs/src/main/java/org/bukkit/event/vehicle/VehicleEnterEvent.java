// Stand-in for the Paper API: an entity is about to enter a vehicle.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class VehicleEnterEvent extends Event {
    private final Entity entered;

    public VehicleEnterEvent(Entity entered) {
        this.entered = entered;
    }

    public Entity getEntered() {
        return entered;
    }
}
