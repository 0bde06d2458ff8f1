// Stand-in for the Paper API: the server with its one plug-in, worlds, players, commands and tick clock.
package org.bukkit;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityFactory;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Map<String, World> worlds = new HashMap<>();
    // by name, offline players kept with their data
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final File pluginsFolder;
    private Map<String, Map<String, Object>> commands;
    private JavaPlugin plugin;
    /** also receives every chat line and sound a player gets; the console prints them */
    public Consumer<String> out = line -> { };

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        worlds.put("world", new World(this, "world"));
    }

    /** loads the plug-in as Paper does: plugin.yml from the classpath, its main class, its data folder, onEnable */
    @SuppressWarnings("unchecked")
    public void enablePlugin() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        commands = (Map<String, Map<String, Object>>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        String name = (String) description.get("name");
        plugin.init(this, name, new File(pluginsFolder, name));
        plugin.onEnable();
    }

    public void disablePlugin() {
        plugin.onDisable();
        pluginManager.unregisterAll(plugin);
        scheduler.cancelTasks(plugin);
    }

    /** as a server restart: every player goes offline without a quit event, and a new instance is enabled */
    public void restart() throws ReflectiveOperationException {
        disablePlugin();
        players.values().forEach(player -> player.setOnline(false));
        enablePlugin();
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** a new player starts at 0.5 64 0.5 in "world"; one who comes back keeps their data and spot */
    public Player join(String name) {
        Player player = players.computeIfAbsent(name, n -> new Player(n, new Location(getWorld("world"), 0.5, 64, 0.5)));
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** hands a command of plugin.yml to the plug-in; a false answer sends the command's usage */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        Map<String, Object> spec = commands.get(words[0]);
        if (spec == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(String.valueOf(spec.get("usage")).replace("<command>", words[0]));
        }
        return true;
    }

    public EntityFactory getEntityFactory() {
        return new EntityFactory();
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void tick() {
        scheduler.tick();
    }
}
