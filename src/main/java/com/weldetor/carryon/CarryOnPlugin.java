package com.weldetor.carryon;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's start: owns the one carry manager, routes input to it through the listener, and
 * runs /carryon.
 */
public class CarryOnPlugin extends JavaPlugin {

    private CarryManager carryManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        carryManager = new CarryManager(this);
        getServer().getPluginManager().registerEvents(new CarryListener(this), this);
    }

    @Override
    public void onDisable() {
        // Saved before the drop, so every online player's load comes back on their next join and
        // nothing is left riding anyone or ticking.
        carryManager.saveAllCarried();
        carryManager.dropAllCarried();
    }

    public CarryManager getCarryManager() {
        return carryManager;
    }

    /**
     * /carryon toggle [on|off], drop or place. False shows the usage from plugin.yml.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player) || args.length == 0) return false;

        switch (args[0].toLowerCase()) {
            case "toggle" -> {
                boolean enabled;
                if (args.length == 1) {
                    enabled = carryManager.toggleMessages(player);
                } else if (args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off")) {
                    enabled = args[1].equalsIgnoreCase("on");
                    carryManager.setMessagesEnabled(player, enabled);
                } else {
                    return false;
                }
                // Told even when turning messages off.
                carryManager.sendMsgDirect(player, enabled ? "messages-enabled" : "messages-disabled");
            }
            case "drop" -> carryManager.dropCarried(player);
            case "place" -> carryManager.placeCarriedAtFeet(player);
            default -> {
                return false;
            }
        }
        return true;
    }
}
