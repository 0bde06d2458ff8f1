// Stand-in for the Paper API: an entity that rides and is ridden; passengers move with their vehicle.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.persistence.PersistentDataContainer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

public class Entity implements Nameable {
    private static int lastId;
    private final int id = ++lastId;
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private Location location;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private boolean dead;
    private Component name;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    /** the small number the console names it by */
    public int getEntityId() {
        return id;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Server getServer() {
        return getWorld().getServer();
    }

    @Override
    public Component customName() {
        return name;
    }

    @Override
    public void customName(Component name) {
        this.name = name;
    }

    public EntitySnapshot createSnapshot() {
        return new EntitySnapshot(type, name == null ? null : ((TextComponent) name).content());
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** nothing here is saved with a chunk */
    public void setPersistent(boolean persistent) {
    }

    public boolean isValid() {
        return !dead;
    }

    public boolean isDead() {
        return dead;
    }

    /** ejects its passengers and leaves its vehicle */
    public void remove() {
        dead = true;
        leaveVehicle();
        getPassengers().forEach(this::removePassenger);
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    /** dismounts, then moves with its passengers */
    public boolean teleport(Location to) {
        // Passengers ride along and a dead entity moves too, while Paper's plain teleport returns
        // false for a removed entity or one with passengers.
        leaveVehicle();
        location = to.clone();
        carryPassengers();
        return true;
    }

    private void carryPassengers() {
        for (Entity passenger : passengers) {
            // Passengers get the vehicle's exact x, y and z here, where in Paper they sit at a
            // riding offset from it.
            passenger.location = new Location(getWorld(), location.getX(), location.getY(), location.getZ(),
                    passenger.location.getYaw(), passenger.location.getPitch());
            passenger.carryPassengers();
        }
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    /** the passenger leaves any other vehicle first */
    public boolean addPassenger(Entity passenger) {
        // Nothing stops an entity from riding itself, which Paper's addPassenger refuses.
        passenger.leaveVehicle();
        passengers.add(passenger);
        passenger.vehicle = this;
        carryPassengers();
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        passenger.vehicle = null;
        return true;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }

    /** tries to ride the vehicle as a player or mob does: a VehicleEnterEvent, then mounted unless cancelled */
    public boolean enter(Entity vehicle) {
        return !getServer().getPluginManager().callEvent(new VehicleEnterEvent(this)).isCancelled()
                && vehicle.addPassenger(this);
    }

    @Override
    public String toString() {
        return "#" + id;
    }
}
