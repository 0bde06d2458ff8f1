/*
 * Lets a player pick up a whitelisted block or entity, carry it mounted on their body, and then
 * place it, stack it onto another mob, drop it, or save it across logins. Per-player state lives
 * in three maps keyed by player UUID: the carried entity (for a block, a hidden carrier
 * BlockDisplay), the ItemStack holding a carried block's data and container contents, and a
 * separate viewer BlockDisplay shown to players in its place. A repeating one-tick task keeps each
 * viewer display aligned with its carrier's yaw, and it runs only while viewer displays exist.
 * Most public carry actions call isCarrying first, which also drops entries whose entity has died
 * or become invalid. Carries persist through two string keys in the player's persistent data,
 * written by saveCarry and consumed once by restoreCarry, and message preferences persist through
 * a byte key.
 */
package com.weldetor.carryon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockDataMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;

/**
 * A player holds at most one carry at a time, because each map keeps one value per UUID and both
 * pickup methods return early while isCarrying is true. Only block carries put entries into
 * carriedBlockData and viewerBlockDisplays; entity carries use carriedEntities alone.
 */
public class CarryManager {
    private final CarryOnPlugin plugin;
    // Map to track what entity a player is carrying
    private final Map<UUID, Entity> carriedEntities = new HashMap<>();
    // Map to store the ItemStack version of carried blocks for safe flexible drops
    // and container metadata.
    private final Map<UUID, ItemStack> carriedBlockData = new HashMap<>();
    // Display shown to viewers in place of the hidden carrier display.
    private final Map<UUID, BlockDisplay> viewerBlockDisplays = new HashMap<>();

    // Namespaced keys for persistence
    private final NamespacedKey ITEM_KEY;
    /**
     * Holds "BLOCK" or "ENTITY" while a carry is saved in the player's persistent data, and
     * selects how restoreCarry reads CARRY_DATA_KEY.
     */
    private final NamespacedKey CARRY_TYPE_KEY;
    /**
     * Holds the serialized item for a block carry or the entity snapshot string for an entity
     * carry.
     */
    private final NamespacedKey CARRY_DATA_KEY;
    /**
     * Stores 1 or 0 as a byte; when it is absent, the server's show-messages setting applies.
     */
    private final NamespacedKey MESSAGES_KEY;
    /**
     * Stays null while no viewer displays exist, so startBlockVisualTask can tell whether a timer
     * is already running.
     */
    private BukkitTask blockVisualTask;

    /**
     * All keys are namespaced by the plugin, so identical key names used by other plugins do not
     * collide with them.
     */
    public CarryManager(CarryOnPlugin plugin) {
        this.plugin = plugin;
        this.ITEM_KEY = new NamespacedKey(plugin, "carryon_item");
        this.CARRY_TYPE_KEY = new NamespacedKey(plugin, "carry_type");
        this.CARRY_DATA_KEY = new NamespacedKey(plugin, "carry_data");
        this.MESSAGES_KEY = new NamespacedKey(plugin, "messages_enabled");
    }

    /**
     * Checks if a player is currently carrying something and cleans up invalid
     * entries.
     */
    public boolean isCarrying(Player player) {
        UUID uuid = player.getUniqueId();
        if (carriedEntities.containsKey(uuid)) {
            Entity e = carriedEntities.get(uuid);
            // Cleanup happens here, when the carry is checked, so a mob that died or a display
            // that was removed while carried frees the player to pick up again instead of locking
            // them into a dead carry.
            if (!e.isValid() || e.isDead()) {
                carriedEntities.remove(uuid);
                carriedBlockData.remove(uuid);
                removeViewerBlockDisplay(uuid);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Handles player messages based on preferences
     */
    public void sendMsg(Player player, String key, String... placeholders) {
        // Returns silently for players who turned messages off; use sendMsgDirect for replies that
        // must always be shown, such as the reply to the toggle itself.
        if (!hasMessagesEnabled(player))
            return;
        sendMsgDirect(player, key, placeholders);
    }

    /**
     * sends a message without checking the player's "toggle" preference.
     */
    public void sendMsgDirect(Player player, String key, String... placeholders) {
        FileConfiguration config = plugin.getConfig();
        String prefix = config.getString("messages.prefix", "&8[&6Advanced CarryOn&8] &7");
        // A key with no configured text sends nothing at all, not even the prefix.
        String msg = config.getString("messages." + key, "");
        if (!msg.isEmpty()) {
            // Placeholders must come in token and value pairs; for example ("%target%", "iron
            // golem") replaces every %target% in the text with iron golem.
            for (int i = 0; i < placeholders.length; i += 2) {
                msg = msg.replace(placeholders[i], placeholders[i + 1]);
            }
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + msg));
        }
    }

    /**
     * chekcs the player's stored preference. if they've never toggled it,
     * defaults to the server's 'show-messages' setting.
     */
    public boolean hasMessagesEnabled(Player player) {
        if (player.getPersistentDataContainer().has(MESSAGES_KEY, PersistentDataType.BYTE)) {
            Byte val = player.getPersistentDataContainer().get(MESSAGES_KEY, PersistentDataType.BYTE);
            // Any stored byte other than 1 counts as disabled, and a stored preference always
            // overrides the server default.
            return val != null && val == 1;
        }
        return plugin.getConfig().getBoolean("show-messages", true);
    }

    /**
     * Toggles message visibility and saves the preference to the player's file.
     * returns the final state so we can tell the player what happened.
     */
    public boolean toggleMessages(Player player) {
        // The toggle starts from the effective state, so a player who never chose one on a server
        // with show-messages true stores 0 on their first toggle.
        boolean newState = !hasMessagesEnabled(player);
        player.getPersistentDataContainer().set(MESSAGES_KEY, PersistentDataType.BYTE, (byte) (newState ? 1 : 0));
        return newState;
    }

    /**
     * sets the player's message visibility preference explicitly.
     */
    public void setMessagesEnabled(Player player, boolean enabled) {
        player.getPersistentDataContainer().set(MESSAGES_KEY, PersistentDataType.BYTE, (byte) (enabled ? 1 : 0));
    }

    /**
     * plays the sound configured for a specific carry event (pickup/place).
     */
    private void playConfigSound(Player player, String type) {
        FileConfiguration config = plugin.getConfig();
        String soundName = config.getString("sounds." + type);
        // A missing or empty sound entry means no sound is played for that event, and no warning
        // is logged.
        if (soundName == null || soundName.isEmpty())
            return;
        try {
            // The config value must be an exact Sound constant name; an unknown name throws
            // IllegalArgumentException, which is caught below so the pickup or place still
            // completes.
            Sound sound = Sound.valueOf(soundName);
            float volume = (float) config.getDouble("sounds.volume", 1.0);
            float pitch = (float) config.getDouble("sounds.pitch", 1.0);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid sound in config: " + soundName);
        }
    }

    /**
     * Turns an enum constant into message text, for example IRON_GOLEM becomes "iron golem".
     */
    private String getPrettyName(String enumName) {
        return enumName.toLowerCase().replace('_', ' ');
    }

    /**
     * Builds the display that is mounted on the carrier as the tracked carried entity;
     * syncBlockVisibility later hides it from every online player, so it is not what others see.
     * It is not persistent, so it is not saved with the world.
     */
    private BlockDisplay createCarrierBlockDisplay(Player player, BlockData blockData) {
        BlockDisplay display = (BlockDisplay) player.getWorld().spawnEntity(player.getLocation(),
                org.bukkit.entity.EntityType.BLOCK_DISPLAY);
        display.setPersistent(false);
        display.setBillboard(BlockDisplay.Billboard.CENTER);
        display.setBlock(createForwardFacingBlockData(blockData));

        FileConfiguration config = plugin.getConfig();
        float scale = (float) config.getDouble("visuals.block-scale", 0.6);
        Transformation transform = display.getTransformation();
        transform.getTranslation().set(0.0f, 0.0f, 0.0f);
        // The rotation is the negative of the player's yaw at pickup; a yaw of 90 degrees gives a
        // Y rotation of -pi/2 radians. It is set once and not updated by the visual task.
        transform.getLeftRotation().rotationY((float) Math.toRadians(-player.getEyeLocation().getYaw()));
        transform.getScale().set(scale);
        display.setTransformation(transform);

        return display;
    }

    /**
     * Builds the display others see; applyBlockTransform places it, and the per-tick task keeps it
     * turned with the player.
     */
    private BlockDisplay createViewerBlockDisplay(Player player, BlockData blockData) {
        Location spawnLoc = player.getLocation().clone();
        // Yaw and pitch are zeroed at spawn because applyBlockTransform sets the display's
        // rotation from the player's yaw right after.
        spawnLoc.setYaw(0.0f);
        spawnLoc.setPitch(0.0f);

        BlockDisplay display = (BlockDisplay) player.getWorld().spawnEntity(spawnLoc,
                org.bukkit.entity.EntityType.BLOCK_DISPLAY);
        display.setPersistent(false);
        display.setBillboard(BlockDisplay.Billboard.FIXED);
        display.setBlock(createForwardFacingBlockData(blockData));
        applyBlockTransform(display, player);
        // Mounting the display on the player moves it with them, so the tick task only has to
        // update its rotation and offsets.
        player.addPassenger(display);
        return display;
    }

    /**
     * Directional blocks often store "look at" as a facing direction.
     * We use a fixed mount transform, so rotate facing-based carried blocks to SOUTH
     * once and let that fixed rotation alone carry the forward offset.
     */
    private BlockData createForwardFacingBlockData(BlockData blockData) {
        // The data is cloned so the changed facing affects only the displays; the stored item
        // keeps the block's real facing for placement.
        BlockData viewerData = blockData.clone();
        // Only Directional blocks that allow SOUTH are turned; any other block keeps its facing as
        // it is.
        if (viewerData instanceof org.bukkit.block.data.Directional directional
                && directional.getFaces().contains(BlockFace.SOUTH)) {
            directional.setFacing(BlockFace.SOUTH);
        }
        return viewerData;
    }

    /**
     * Offsets and scale come from config on each call, so a config reload takes effect on the next
     * tick without picking the block up again.
     */
    private void applyBlockTransform(BlockDisplay display, Player player) {
        FileConfiguration config = plugin.getConfig();
        float scale = (float) config.getDouble("visuals.block-scale", 0.6);
        float ox = (float) config.getDouble("visuals.block-offset-x", -0.3);
        float oy = (float) config.getDouble("visuals.block-offset-y", -1.76);
        float oz = (float) config.getDouble("visuals.block-offset-z", -0.29);
        // The vertical offset is measured from the player's height; with a height of 1.8 and the
        // default offset of -1.76, the translation Y is 0.04.
        float headY = (float) player.getHeight() + oy;

        // The entity's yaw follows the player while the transform's own rotation stays at zero, so
        // the mount offset turns with the player as a whole.
        display.setRotation(player.getLocation().getYaw(), 0.0f);
        Transformation transform = display.getTransformation();
        transform.getTranslation().set(ox, headY, oz);
        transform.getLeftRotation().rotationY(0.0f);
        transform.getScale().set(scale);
        display.setTransformation(transform);
    }

    /**
     * Reapplies the full transform each tick; this is what keeps the viewer display turning as the
     * carrier turns.
     */
    private void updateViewerBlockDisplay(Player player, BlockDisplay display) {
        applyBlockTransform(display, player);
    }

    private void startBlockVisualTask() {
        // The null check stops a second pickup from starting a second timer; the timer runs every
        // tick after a one-tick delay.
        if (blockVisualTask == null) {
            blockVisualTask = plugin.getServer().getScheduler().runTaskTimer(
                    plugin,
                    this::updateViewerBlockDisplays,
                    1L,
                    1L);
        }
    }

    /**
     * Called after every removal, so the timer ends as soon as no viewer display remains and
     * restarts on the next block pickup.
     */
    private void stopBlockVisualTaskIfIdle() {
        if (viewerBlockDisplays.isEmpty() && blockVisualTask != null) {
            blockVisualTask.cancel();
            blockVisualTask = null;
        }
    }

    /**
     * Runs every tick and reconciles each viewer display with the carrier's current state: stale
     * entries are removed, lost displays are recreated, and live ones are realigned.
     */
    private void updateViewerBlockDisplays() {
        Iterator<Map.Entry<UUID, BlockDisplay>> iterator = viewerBlockDisplays.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, BlockDisplay> entry = iterator.next();
            UUID uuid = entry.getKey();
            Player carrier = plugin.getServer().getPlayer(uuid);
            Entity carried = carriedEntities.get(uuid);
            // An entry is stale when the carrier has left the server or their carry is no longer a
            // live BlockDisplay, for example after a place or drop that went through another path.
            if (carrier == null || !carrier.isOnline() || !(carried instanceof BlockDisplay) || !carried.isValid()
                    || carried.isDead()) {
                BlockDisplay staleDisplay = entry.getValue();
                if (staleDisplay != null) {
                    staleDisplay.remove();
                }
                // Removing through the iterator is required, since removing from the map directly
                // while it is being walked would throw ConcurrentModificationException.
                iterator.remove();
                continue;
            }

            BlockDisplay carrierDisplay = (BlockDisplay) carried;
            BlockDisplay viewerDisplay = entry.getValue();
            // A viewer display that vanished on its own is rebuilt from the carrier display's
            // block data, and visibility is synced again because the new entity is not yet hidden
            // or shown for anyone.
            if (viewerDisplay == null || !viewerDisplay.isValid() || viewerDisplay.isDead()) {
                viewerDisplay = createViewerBlockDisplay(carrier, carrierDisplay.getBlock());
                entry.setValue(viewerDisplay);
                syncBlockVisibility(carrier, carrierDisplay, viewerDisplay);
            } else {
                // Runs only for displays that already exist; a newly created one already received
                // its transform inside createViewerBlockDisplay.
                updateViewerBlockDisplay(carrier, viewerDisplay);
            }
        }
        // Checked after the loop, because a pass that removed the last entry leaves the map empty.
        stopBlockVisualTaskIfIdle();
    }

    /**
     * Two displays are used because the carrier display is hidden from everyone, while the
     * separate viewer display is what players see.
     */
    private void setupBlockDisplays(Player player, BlockData blockData) {
        UUID uuid = player.getUniqueId();
        // Removes any viewer display left from an earlier carry first, so the put below does not
        // orphan a spawned entity.
        removeViewerBlockDisplay(uuid);

        BlockDisplay carrierDisplay = createCarrierBlockDisplay(player, blockData);
        BlockDisplay viewerDisplay = createViewerBlockDisplay(player, blockData);
        // The viewer display was already mounted inside createViewerBlockDisplay; the carrier
        // display is mounted here.
        player.addPassenger(carrierDisplay);
        carriedEntities.put(uuid, carrierDisplay);
        viewerBlockDisplays.put(uuid, viewerDisplay);

        // Visibility is synced only after both maps hold the new displays, and the timer is
        // started last.
        syncBlockVisibility(player, carrierDisplay, viewerDisplay);
        startBlockVisualTask();
    }

    /**
     * Also unmounts the display from the carrier when that player is still online, then removes
     * the entity from the world.
     */
    private void removeViewerBlockDisplay(UUID uuid) {
        BlockDisplay display = viewerBlockDisplays.remove(uuid);
        if (display != null) {
            Player player = plugin.getServer().getPlayer(uuid);
            if (player != null) {
                player.removePassenger(display);
            }
            display.remove();
        }
        // Removing a display can empty the map, so this may cancel the tick task.
        stopBlockVisualTaskIfIdle();
    }

    /**
     * Tears down both displays of a block carry; it does not touch carriedEntities or
     * carriedBlockData, which callers clear themselves.
     */
    private void removeCarriedBlockDisplays(Player player, BlockDisplay carrierDisplay) {
        removeViewerBlockDisplay(player.getUniqueId());
        if (carrierDisplay != null) {
            player.removePassenger(carrierDisplay);
            carrierDisplay.remove();
        }
    }

    /**
     * Applies to every online player, the carrier included, so the carrier display is hidden from
     * all of them.
     */
    private void syncBlockVisibility(Player carrier, BlockDisplay carrierDisplay, BlockDisplay viewerDisplay) {
        for (Player viewer : plugin.getServer().getOnlinePlayers()) {
            syncBlockVisibilityFor(viewer, carrier, carrierDisplay, viewerDisplay);
        }
    }

    /**
     * Each call is skipped for a display that is null or no longer valid, so syncing after a
     * partial removal does not fail.
     */
    private void syncBlockVisibilityFor(Player viewer, Player carrier, BlockDisplay carrierDisplay,
            BlockDisplay viewerDisplay) {
        if (carrierDisplay != null && carrierDisplay.isValid()) {
            viewer.hideEntity(plugin, carrierDisplay);
        }
        if (viewerDisplay != null && viewerDisplay.isValid()) {
            viewer.showEntity(plugin, viewerDisplay);
        }
    }

    /**
     * Applies the visibility of every active block carry for one player, for example a player who
     * was not online when those carries began.
     */
    public void syncCarriedBlockVisibility(Player viewer) {
        for (Map.Entry<UUID, Entity> entry : carriedEntities.entrySet()) {
            Entity carried = entry.getValue();
            if (!(carried instanceof BlockDisplay carrierDisplay))
                continue;

            Player carrier = plugin.getServer().getPlayer(entry.getKey());
            BlockDisplay viewerDisplay = viewerBlockDisplays.get(entry.getKey());
            // Entries whose carrier is offline or whose viewer display is missing are skipped; the
            // tick task cleans those up.
            if (carrier == null || viewerDisplay == null)
                continue;
            syncBlockVisibilityFor(viewer, carrier, carrierDisplay, viewerDisplay);
        }
    }

    /**
     * The checks run in order: existing carry, blacklisted world, passengers on the target, then
     * the whitelist, and only the first three send a message.
     */
    public void pickupEntity(Player player, Entity target) {
        if (isCarrying(player))
            return;

        // Check blacklisted worlds
        List<String> blacklistedWorlds = plugin.getConfig().getStringList("blacklisted-worlds");
        if (blacklistedWorlds.contains(player.getWorld().getName())) {
            sendMsg(player, "world-blacklisted");
            return;
        }

        // A target that already carries passengers is refused, so a whole stack cannot be lifted
        // at once.
        if (!target.getPassengers().isEmpty()) {
            sendMsg(player, "cannot-carry-stack");
            return;
        }

        // Entities off the whitelist are refused with no message.
        if (!checkWhitelistEntity(target)) {
            return;
        }

        // The entity is frozen before it is mounted, so its AI and collision are already off once
        // it rides the player.
        freezeEntity(target);
        player.addPassenger(target);
        carriedEntities.put(player.getUniqueId(), target);
        playConfigSound(player, "pickup");
        sendMsg(player, "pickup-success", "%target%", getPrettyName(target.getType().name()));
    }

    /**
     * Stacking is allowed only when mob-stacking.enabled is true; otherwise the player gets the
     * no-permission message.
     */
    public void placeCarriedOnEntity(Player player, Entity targetBase) {
        if (!isCarrying(player))
            return;
        // The key has no default here, so a config without it reads as false and stacking stays
        // off.
        if (!plugin.getConfig().getBoolean("mob-stacking.enabled")) {
            sendMsg(player, "no-permission");
            return;
        }

        if (!checkWhitelistEntity(targetBase))
            return;

        Entity carried = carriedEntities.get(player.getUniqueId());
        // Blocks cannot be mob-stacked
        if (carried != null && carried.isValid() && !(carried instanceof BlockDisplay)) {
            // Walks up the first passenger of each entity to the topmost rider; with a cow
            // carrying a chicken, the carried mob is mounted on the chicken.
            Entity top = targetBase;
            while (!top.getPassengers().isEmpty()) {
                top = top.getPassengers().get(0);
            }

            player.removePassenger(carried);
            top.addPassenger(carried);

            // Only the placed entity and its own passengers are unfrozen; the base stack below it
            // is left as it is. A carried block reaches none of this and stays carried.
            restoreStack(carried);
            carriedEntities.remove(player.getUniqueId());
            carriedBlockData.remove(player.getUniqueId());
            sendMsg(player, "stack-success", "%target%", getPrettyName(carried.getType().name()));
        }
    }

    /**
     * Whitelist Check Helper
     */
    private boolean checkWhitelistEntity(Entity target) {
        List<String> whitelist = plugin.getConfig().getStringList("allowed-entities");
        // Matches the exact entity type constant name, such as PIG, so an empty allowed-entities
        // list blocks every entity.
        return whitelist.contains(target.getType().name());
    }

    /**
     * Disables AI, Aware, and Collision for an entity so it floats cleanly.
     */
    private void freezeEntity(Entity target) {
        // Only living entities are changed; other entity types are mounted with no changes.
        if (target instanceof LivingEntity living) {
            living.setAI(false);
            if (living instanceof Mob mob) {
                mob.setAware(false);
            }
            living.setCollidable(false);
            living.setInvulnerable(true);
        }
    }

    /**
     * Removes the block, stores its original state and spawns the carried displays.
     */
    public void pickupBlock(Player player, Block block) {
        if (isCarrying(player))
            return;

        // Check blacklisted worlds
        List<String> blacklistedWorlds = plugin.getConfig().getStringList("blacklisted-worlds");
        if (blacklistedWorlds.contains(player.getWorld().getName())) {
            sendMsg(player, "world-blacklisted");
            return;
        }

        // AIR and materials that are not blocks are refused before the whitelist lookup.
        if (block.getType() == Material.AIR || !block.getType().isBlock())
            return;

        List<String> whitelist = plugin.getConfig().getStringList("allowed-blocks");
        if (!whitelist.contains(block.getType().name()))
            return;

        // The block data and state are read before the block is cleared, since once it is set to
        // air both would describe air.
        Material mat = block.getType();
        BlockData originalData = block.getBlockData();
        BlockState originalState = block.getState();
        
        // The state is copied only for a BlockStateMeta. Every item keeps the block data (facing,
        // slab type) for placing.
        ItemStack storageItem = new ItemStack(mat);
        ItemMeta itemMeta = storageItem.getItemMeta();
        ((BlockDataMeta) itemMeta).setBlockData(originalData);
        if (itemMeta instanceof BlockStateMeta bsm) {
            bsm.setBlockState(originalState);
        }
        storageItem.setItemMeta(itemMeta);

        // Capture and wipe the ORIGINAL container so it doesn't leak items during move
        if (originalState instanceof Container container) {
            // The storage item's block state was set from originalState above, before this wipe,
            // so the item is the one that keeps the contents.
            container.getSnapshotInventory().clear();
            // originalState is a snapshot of this block alone (not a double chest's other half);
            // update() writes the emptied inventory back to the world before the block is set to air.
            originalState.update();
        }

        // The block is set to air only after the item is built and the container is emptied.
        block.setType(Material.AIR);
        setupBlockDisplays(player, originalData);

        // The storage item is tracked after the displays are set up, and placeCarried and
        // dropCarried read it from here.
        carriedBlockData.put(player.getUniqueId(), storageItem);
        playConfigSound(player, "pickup");
        sendMsg(player, "pickup-success", "%target%", getPrettyName(mat.name()));
    }

    /**
     * Main place logic for Blocks and Entities.
     */
    public void placeCarried(Player player, Block targetBlock, BlockFace face) {
        if (!isCarrying(player))
            return;

        Entity carried = carriedEntities.get(player.getUniqueId());
        // A tracked entity that is null or invalid ends the carry with nothing placed, and all
        // three maps are cleared for the player.
        if (carried == null || !carried.isValid()) {
            UUID uuid = player.getUniqueId();
            carriedEntities.remove(uuid);
            carriedBlockData.remove(uuid);
            removeViewerBlockDisplay(uuid);
            return;
        }

        UUID uuid = player.getUniqueId();
        Block placeLoc = targetBlock.getRelative(face);
        // Placement goes on the neighbouring block across the clicked face; if that block is
        // solid, nothing happens and the player keeps the carry.
        if (!placeLoc.getType().isAir() && !placeLoc.isReplaceable())
            return;

        // Centres the entity on the block; a target block at (10, 64, -3) gives (10.5, 64, -2.5).
        Location targetLoc = placeLoc.getLocation().add(0.5, 0, 0.5);
        if (carried instanceof LivingEntity mob) {
            player.removePassenger(mob);

            // Move the mob to the centre of the target block
            mob.teleport(targetLoc);

            restoreStack(mob);
            playConfigSound(player, "place");
            sendMsg(player, "place-success", "%target%", getPrettyName(mob.getType().name()));
        } else if (carried instanceof BlockDisplay display) {
            // The display's material backs up the stored item; if no item is stored, a plain item
            // of that material supplies the block data.
            Material mat = display.getBlock().getMaterial();
            // The block data comes from the stored item. The custom name and container contents
            // are copied in the delayed task below.
            placeLoc.setBlockData(((BlockDataMeta) carriedBlockData.getOrDefault(uuid, new ItemStack(mat))
                    .getItemMeta()).getBlockData(mat));

            ItemStack storageItem = carriedBlockData.get(uuid);
            // Without a stored item there are no contents to restore, so the displays are removed
            // and the carry ends after the plain block is placed.
            if (storageItem == null) {
                removeCarriedBlockDisplays(player, display);
                carriedEntities.remove(uuid);
                carriedBlockData.remove(uuid);
                return;
            }
            
            // The lambda keeps its own reference to the storage item, so clearing carriedBlockData
            // at the end of this method does not affect the restore that runs four ticks later.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (storageItem == null) return;
                ItemMeta storageMeta = storageItem.getItemMeta();
                if (storageMeta instanceof BlockStateMeta bsm) {
                    BlockState storedData = bsm.getBlockState();
                    BlockState liveState = placeLoc.getState(false); // Live state, not a snapshot

                    // Only a custom name that exists is copied, so a block with no name keeps
                    // whatever name it already has.
                    if (storedData instanceof org.bukkit.Nameable n1 && liveState instanceof org.bukkit.Nameable n2) {
                        if (n1.customName() != null) n2.customName(n1.customName());
                    }

                    // Contents are written into the live container of the newly placed block,
                    // taken from the container state stored in the item.
                    if (storedData instanceof Container c1 && liveState instanceof Container c2) {
                        c2.getInventory().setContents(c1.getInventory().getContents());
                    }
                    
                    // Final state safety check before update(force=true)
                    boolean liveCheck = false;
                    // Counts the non-air stacks now in the world; if any are present, the forced
                    // update is skipped so the state is not written over live contents.
                    BlockState checkStatePre = placeLoc.getState();
                    if (checkStatePre instanceof Container c) {
                        long count = java.util.Arrays.stream(c.getInventory().getContents())
                                .filter(ix -> ix != null && ix.getType() != Material.AIR).count();
                        if (count > 0) liveCheck = true;
                    }

                    // Only update if we haven't detected live items yet
                    if (!liveCheck) {
                        // Forces the write even if the block type changed and applies no physics,
                        // so neighbouring blocks are not updated by the restore.
                        liveState.update(true, false);
                    }

                    // Final Verification: If we had data in storage but 0 in the world,
                    // drop the stored items at the block.
                    boolean success = false;
                    // Counts again after the update; any non-air stack in the world counts as a
                    // successful restore.
                    BlockState checkState = placeLoc.getState();
                    if (checkState instanceof Container c3) {
                        long checkCount = java.util.Arrays.stream(c3.getInventory().getContents())
                                .filter(ix -> ix != null && ix.getType() != Material.AIR).count();
                        if (checkCount > 0) success = true;
                    }

                    // When the world container is empty but the stored container held items, each
                    // stored stack is dropped instead; a stored chest of 3 stacks with none in the
                    // world drops all 3.
                    if (!success && storedData instanceof Container storedContainer) {
                        long storedCount = java.util.Arrays.stream(storedContainer.getInventory().getContents())
                                .filter(ix -> ix != null && ix.getType() != Material.AIR).count();
                        if (storedCount > 0) {
                            plugin.getLogger().warning("[SAFETY] Restoration verify failed! Dropping " + storedCount + " items for safety.");
                            // Drop the original items so they aren't lost
                            for (ItemStack i : storedContainer.getInventory().getContents()) {
                                if (i != null && i.getType() != Material.AIR) {
                                    // Items are dropped at the block's centre, half a block up
                                    // from its corner.
                                    placeLoc.getWorld().dropItemNaturally(placeLoc.getLocation().add(0.5, 0.5, 0.5), i);
                                }
                            }
                        }
                    }
                }
            }, 4L);
            
            // The displays are removed right away while the contents are restored later, so the
            // player is free to pick up again at once.
            removeCarriedBlockDisplays(player, display);
            playConfigSound(player, "place");
            sendMsg(player, "place-success", "%target%", getPrettyName(mat.name()));
        }
        // Every path that reaches this point ends the carry, whether a mob or a block was placed.
        carriedEntities.remove(uuid);
        carriedBlockData.remove(uuid);
    }

    /**
     * Resets entity states (AI, Collision) after being placed/dropped.
     * - recursively tells all "piggyback" entities to return to normal.
     */
    private void restoreStack(Entity root) {
        if (root instanceof LivingEntity living) {
            living.setAI(true);
            if (living instanceof Mob mob) {
                mob.setAware(true);
            }
            living.setCollidable(true);
            living.setInvulnerable(false);
        }
        // Recursion reaches every rider above, so a whole stack is unfrozen; non-living entities
        // are not changed, but their passengers still are.
        for (Entity pass : root.getPassengers()) {
            restoreStack(pass);
        }
    }

    public void placeCarriedAtFeet(Player player) {
        if (!isCarrying(player))
            return;

        // The target is the block holding the player's feet, and placeCarried with face UP places
        // into the block just above it.
        Block groundBlock = player.getLocation().getBlock();
        placeCarried(player, groundBlock, BlockFace.UP);
    }

    public void dropCarried(Player player) {
        if (!isCarrying(player))
            return;

        // A living entity is dismounted where it is and unfrozen; a block becomes an item dropped
        // at the player.
        Entity carried = carriedEntities.get(player.getUniqueId());
        if (carried instanceof LivingEntity mob) {
            player.removePassenger(mob);
            restoreStack(mob);
        } else if (carried instanceof BlockDisplay display) {
            // Drop from PDC first (Flexible), fall back to memory data (Original)
            if (display.getPersistentDataContainer().has(ITEM_KEY, PersistentDataType.STRING)) {
                // An item stored on the display itself takes priority; if it cannot be read,
                // nothing is dropped.
                String serialized = display.getPersistentDataContainer().get(ITEM_KEY, PersistentDataType.STRING);
                ItemStack item = InventorySerializer.deserializeItem(serialized);
                if (item != null) {
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }
            } else {
                // Otherwise the tracked storage item is dropped, container contents included.
                ItemStack data = carriedBlockData.get(player.getUniqueId());
                if (data != null)
                    player.getWorld().dropItemNaturally(player.getLocation(), data);
            }
            // Both displays are removed whichever item source was used.
            removeCarriedBlockDisplays(player, display);
        }

        // The carry is always cleared here, including for kinds that neither branch handles.
        carriedEntities.remove(player.getUniqueId());
        carriedBlockData.remove(player.getUniqueId());
    }

    public void dropAllCarried() {
        // Walks every tracked carry; it only removes displays from viewerBlockDisplays, not from
        // carriedEntities, so the loop over the key set is not disturbed.
        for (UUID uuid : carriedEntities.keySet()) {
            Entity e = carriedEntities.get(uuid);
            if (e != null) {
                // We use leaveVehicle to be safe before removing
                if (e.getVehicle() != null) {
                    // The entity is dismounted before it is unfrozen or removed.
                    e.leaveVehicle();
                }

                // For mobs, we restore their state so they don't stay invulnerable/ghostly
                if (e instanceof LivingEntity && !(e instanceof BlockDisplay)) {
                    // Living carries stay in the world, unfrozen.
                    restoreStack(e);
                } else if (e instanceof BlockDisplay) {
                    removeViewerBlockDisplay(uuid);
                    e.remove();
                }
            }
        }

        // The maps are cleared only after the loop, since clearing them inside it would break the
        // iteration.
        carriedEntities.clear();
        carriedBlockData.clear();
        // Removes any viewer display still left, including entries whose carrier display was
        // already gone.
        for (BlockDisplay display : viewerBlockDisplays.values()) {
            if (display != null) {
                display.remove();
            }
        }
        viewerBlockDisplays.clear();
        // All maps are empty now, so this cancels the tick task.
        stopBlockVisualTaskIfIdle();
    }

    /**
     * Saves a player's current carry into their persistent data container.
     */
    public void saveCarry(Player player) {
        // If clean state, clean up PDC and exit
        if (!isCarrying(player)) {
            // Leaving no saved keys here means a stale saved carry cannot be restored on the next
            // login.
            removeViewerBlockDisplay(player.getUniqueId());
            player.getPersistentDataContainer().remove(CARRY_TYPE_KEY);
            player.getPersistentDataContainer().remove(CARRY_DATA_KEY);
            return;
        }

        // An invalid carry keeps its tracking entries and writes nothing to the player's data.
        Entity carried = carriedEntities.get(player.getUniqueId());
        if (carried == null || !carried.isValid())
            return;

        // A block carry stores the serialized item. A living carry stores a snapshot of the entity,
        // so restoreCarry remakes it with its name and other data.
        if (carried instanceof BlockDisplay) {
            // A block carry with no stored item saves nothing, but its displays are still removed.
            ItemStack data = carriedBlockData.get(player.getUniqueId());
            if (data != null) {
                String serialized = InventorySerializer.serializeItem(data);
                player.getPersistentDataContainer().set(CARRY_TYPE_KEY, PersistentDataType.STRING, "BLOCK");
                player.getPersistentDataContainer().set(CARRY_DATA_KEY, PersistentDataType.STRING, serialized);
            }
            removeViewerBlockDisplay(player.getUniqueId());
            // The carrier display is removed from the world; the saved item alone is enough to
            // rebuild it later.
            carried.remove();
        } else if (carried instanceof LivingEntity) {
            player.getPersistentDataContainer().set(CARRY_TYPE_KEY, PersistentDataType.STRING, "ENTITY");
            // The snapshot string keeps the entity's data so it can be spawned again; the original
            // entity is then removed from the world.
            player.getPersistentDataContainer().set(CARRY_DATA_KEY, PersistentDataType.STRING, carried.createSnapshot().getAsString());
            carried.remove();
        }

        // The in-memory tracking is cleared so a later restoreCarry starts from an empty state.
        carriedEntities.remove(player.getUniqueId());
        carriedBlockData.remove(player.getUniqueId());
    }

    /**
     * Restores a player's saved carry from their persistent data container.
     */
    public void restoreCarry(Player player) {
        // Returns when no carry was saved; the type key is the only marker checked.
        if (!player.getPersistentDataContainer().has(CARRY_TYPE_KEY, PersistentDataType.STRING))
            return;

        String type = player.getPersistentDataContainer().get(CARRY_TYPE_KEY, PersistentDataType.STRING);
        String data = player.getPersistentDataContainer().get(CARRY_DATA_KEY, PersistentDataType.STRING);

        // If either key holds no value, both are left in place and nothing is restored.
        if (type == null || data == null)
            return;

        // Any type other than BLOCK or ENTITY restores nothing, but its keys are still cleared
        // below.
        if (type.equals("BLOCK")) {
            ItemStack item = InventorySerializer.deserializeItem(data);
            if (item != null) {
                // The display uses the material default; the placed block keeps the item's data.
                setupBlockDisplays(player, item.getType().createBlockData());
                // The item is tracked after the displays are set up, so placing and dropping use
                // its saved block data and contents.
                carriedBlockData.put(player.getUniqueId(), item);
            }
        } else if (type.equals("ENTITY")) {
            try {
                // An unreadable snapshot is ignored, and the keys below are still cleared.
                // Spawn the entity at the player and mount them
                Entity entity = plugin.getServer().getEntityFactory().createEntitySnapshot(data).createEntity(player.getLocation());
                // A restored entity is frozen and mounted in the same way as in pickupEntity.
                freezeEntity(entity); // Apply the AI/Collision fix
                player.addPassenger(entity);
                carriedEntities.put(player.getUniqueId(), entity);
            } catch (IllegalArgumentException ignored) {
            }
        }

        // Clear PDC after restoring to avoid double-carry on re-login
        player.getPersistentDataContainer().remove(CARRY_TYPE_KEY);
        // Both keys are removed once they have been read, whether or not the restore succeeded.
        player.getPersistentDataContainer().remove(CARRY_DATA_KEY);
    }

    /**
     * Saves all carried entities for all online players.
     */
    public void saveAllCarried() {
        // Each online player's carry is written to their own data and removed from the world.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            saveCarry(player);
        }
    }
}
