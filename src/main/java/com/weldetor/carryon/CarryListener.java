/*
 * Routes player events to the plugin's carry manager, so a player can pick up blocks and entities
 * and set them down by right-clicking with an empty main hand. Each click handler first asks the
 * manager whether the player already carries something. If so, the click places it; if not, the
 * click tries a pickup, gated by the "sneak-to-pickup" config flag. Handled clicks are cancelled,
 * carry state is saved on quit and restored on join, and vehicle entry is refused while carrying.
 */
package com.weldetor.carryon;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.EquipmentSlot;

public class CarryListener implements Listener {

    private final CarryOnPlugin plugin;

    public CarryListener(CarryOnPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH priority runs after LOW and NORMAL listeners, so the cancel here overrides any of them
     * that allowed the entry.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (!(event.getEntered() instanceof Player player)) return;
        if (plugin.getCarryManager().isCarrying(player)) {
            event.setCancelled(true);
            plugin.getCarryManager().sendMsg(player, "carry-blocked");
        }
    }

    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        // Interact events fire once per hand, so only the main-hand event is handled; otherwise
        // the off-hand event could repeat the same pickup or place.
        if (event.getHand() != EquipmentSlot.HAND) return;

        boolean emptyHand = player.getInventory().getItemInMainHand().getType().isAir();
        boolean needSneak = plugin.getConfig().getBoolean("sneak-to-pickup");
        boolean isCarrying = plugin.getCarryManager().isCarrying(player);

        if (isCarrying) {
            if (emptyHand) {
                plugin.getCarryManager().placeCarriedOnEntity(player, event.getRightClicked());
                event.setCancelled(true);
            }
        } else {
            // With sneak-to-pickup false, any empty-hand click picks up; with it true, the player
            // must also be sneaking.
            if (emptyHand && (!needSneak || player.isSneaking())) {
                plugin.getCarryManager().pickupEntity(player, event.getRightClicked());
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onBlockInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        boolean emptyHand = player.getInventory().getItemInMainHand().getType() == Material.AIR;
        boolean needSneak = plugin.getConfig().getBoolean("sneak-to-pickup");
        boolean isCarrying = plugin.getCarryManager().isCarrying(player);

        if (isCarrying) {
            if (emptyHand && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                Block clickedBlock = event.getClickedBlock();
                // Clicks with no block or an air block are ignored, so they go ahead uncancelled.
                if (clickedBlock != null && clickedBlock.getType() != Material.AIR) {
                    plugin.getCarryManager().placeCarried(player, clickedBlock, event.getBlockFace());
                    event.setCancelled(true);
                }
            }
        } else {
            if (event.getAction() == Action.RIGHT_CLICK_BLOCK && emptyHand) {
                if (!needSneak || player.isSneaking()) {
                    // Without carryon.use the method returns before cancelling, so the block's
                    // normal right-click still happens.
                    if (!player.hasPermission("carryon.use")) return;
                    Block clickedBlock = event.getClickedBlock();
                    if (clickedBlock != null && !clickedBlock.getType().isAir()) {
                        plugin.getCarryManager().pickupBlock(player, clickedBlock);
                        event.setCancelled(true);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The saved carry is what restoreCarry reads back on the next join.
        plugin.getCarryManager().saveCarry(event.getPlayer());
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.getCarryManager().restoreCarry(event.getPlayer());
        plugin.getCarryManager().syncCarriedBlockVisibility(event.getPlayer());
    }
}
