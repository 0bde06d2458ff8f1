// Stand-in for the Paper API: a player, online or not, recording the chat and sounds it gets.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private boolean online, sneaking;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> denied = new HashSet<>();
    private final Set<Entity> hidden = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();

    public Player(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** every permission unless denied */
    public boolean hasPermission(String permission) {
        return !denied.contains(permission);
    }

    public void deny(String permission) {
        denied.add(permission);
    }

    public Location getEyeLocation() {
        // A fixed 1.62 above the feet even when sneaking, where Paper lowers the eye and the
        // height of a sneaking player.
        return getLocation().add(0, 1.62, 0);
    }

    public double getHeight() {
        return 1.8;
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        // The plug-in is ignored, so one plug-in's showEntity undoes another's hide, where Paper
        // keeps the entity hidden until every hiding plug-in shows it.
        hidden.add(entity);
    }

    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity);
    }

    public boolean canSee(Entity entity) {
        return !hidden.contains(entity);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        getServer().out.accept(name + " < " + message);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound.name());
        getServer().out.accept(name + " ~ " + sound.name());
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getSounds() {
        return sounds;
    }

    public boolean performCommand(String command) {
        return getServer().dispatchCommand(this, command);
    }

    /** right-clicks a face of the block with the main hand; true when a plug-in cancelled the click */
    public boolean rightClick(Block block, BlockFace face) {
        return getServer().getPluginManager()
                .callEvent(new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, block, face, EquipmentSlot.HAND))
                .isCancelled();
    }

    /** right-clicks the entity with the main hand; true when a plug-in cancelled the click */
    public boolean rightClick(Entity entity) {
        return getServer().getPluginManager()
                .callEvent(new PlayerInteractEntityEvent(this, entity, EquipmentSlot.HAND)).isCancelled();
    }

    @Override
    public String toString() {
        return name;
    }
}
