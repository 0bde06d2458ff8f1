// Stand-in for the Paper server's console: starts the stand-in server with the plug-in on the classpath, in one
// world named "world", and plays the server and its players from one typed action a line (see README.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Nameable;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.yaml.snakeyaml.Yaml;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

/**
 * Each line from standard input is split on whitespace and run as one action. Blank lines and
 * lines starting with # are skipped, and any exception is printed as an error line so reading goes
 * on. Input ends at end of stream or at stop, after which the plug-in is disabled. Unlike Paper's
 * console, which only takes server commands, these actions also join and act for players, set
 * blocks, spawn entities and advance ticks by hand, and look prints the world's state.
 */
public class Console {
    private static final Server server = new Server(new File("target/plugins"));
    private static final World world = server.getWorld("world");

    public static void main(String[] args) throws Exception {
        server.out = System.out::println;
        server.enablePlugin();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] w = line.trim().split("\\s+");
            try {
                if (!w[0].isEmpty() && !w[0].startsWith("#")) run(w);
            } catch (Exception e) {
                System.out.println("error: " + line.trim() + ": " + e);
            }
        }
        server.disablePlugin();
    }

    private static void run(String[] w) throws Exception {
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(player(w[1]));
            case "tp" -> player(w[1]).teleport(new Location(world, num(w[2]), num(w[3]), num(w[4]),
                    w.length > 5 ? (float) num(w[5]) : 0, 0));
            case "sneak" -> player(w[1]).setSneaking(w[2].equals("on"));
            case "hold" -> player(w[1]).getInventory().setItemInMainHand(new ItemStack(Material.valueOf(w[2])));
            case "deny" -> player(w[1]).deny(w[2]);
            case "set" -> block(w, 1).setType(Material.valueOf(w[4]));
            case "name" -> ((Nameable) block(w, 1).getState(false)).customName(Component.text(rest(w, 4)));
            case "put" -> ((Container) block(w, 1).getState(false)).getInventory()
                    .addItem(new ItemStack(Material.valueOf(w[4]), Integer.parseInt(w[5])));
            case "spawn" -> System.out.println("spawned " + world.spawnEntity(
                    new Location(world, num(w[2]), num(w[3]), num(w[4])), EntityType.valueOf(w[1])));
            case "ride" -> System.out.println(entity(w[1]).enter(entity(w[2])) ? "mounted" : "not mounted");
            case "click" -> player(w[1]).rightClick(block(w, 2), BlockFace.valueOf(w[5]));
            case "use" -> player(w[1]).rightClick(entity(w[2]));
            case "cmd" -> player(w[1]).performCommand(rest(w, 2));
            case "config" -> server.getPlugin().getConfig().set(w[1], new Yaml().load(rest(w, 2)));
            case "tick" -> {
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) server.tick();
            }
            case "look" -> look();
            case "restart" -> server.restart();
            default -> throw new IllegalArgumentException("unknown action");
        }
    }

    private static double num(String word) {
        return Double.parseDouble(word);
    }

    private static String rest(String[] w, int from) {
        return String.join(" ", Arrays.copyOfRange(w, from, w.length));
    }

    private static Player player(String name) {
        return Objects.requireNonNull(server.getPlayerExact(name), "no online player " + name);
    }

    private static Block block(String[] w, int from) {
        return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** a player's name or an entity's number */
    private static Entity entity(String word) {
        return word.matches("\\d+") ? world.getEntities().stream().filter(e -> word.equals("" + e.getEntityId()))
                .findFirst().orElseThrow() : player(word);
    }

    private static void look() {
        world.getBlocks().stream().filter(b -> !b.getType().isAir()).forEach(b -> System.out.println(
                "block " + b.getX() + " " + b.getY() + " " + b.getZ() + " " + b.getType() + held(b.getState())));
        for (Entity e : world.getEntities()) {
            String line = "entity " + e + " " + e.getType() + " at " + e.getLocation() + riding(e);
            if (e instanceof LivingEntity l) {
                line += " ai=" + l.hasAI() + " collidable=" + l.isCollidable() + " invulnerable=" + l.isInvulnerable();
            }
            if (e instanceof Mob m) line += " aware=" + m.isAware();
            if (e instanceof BlockDisplay d) {
                line += " block " + d.getBlock() + " billboard " + d.getBillboard()
                        + " seen by " + server.getOnlinePlayers().stream().filter(p -> p.canSee(d)).toList();
            }
            if (e instanceof Item i) {
                ItemStack stack = i.getItemStack();
                line += " stack " + stack.getType() + " x" + stack.getAmount()
                        + (stack.getItemMeta() instanceof BlockStateMeta meta ? held(meta.getBlockState()) : "");
            }
            System.out.println(line);
        }
        for (Player p : server.getOnlinePlayers()) {
            System.out.println("player " + p + " at " + p.getLocation() + (p.isSneaking() ? " sneaking" : "")
                    + " hand " + p.getInventory().getItemInMainHand().getType() + riding(p));
        }
    }

    private static String riding(Entity e) {
        return (e.getVehicle() != null ? " on " + e.getVehicle() : "")
                + (e.getPassengers().isEmpty() ? "" : " carrying " + e.getPassengers());
    }

    /** a container's name and non-empty contents */
    private static String held(BlockState state) {
        String text = state instanceof Nameable n && n.customName() instanceof TextComponent name ? " \"" + name.content() + "\"" : "";
        var items = state instanceof Container c ? Arrays.stream(c.getInventory().getContents()).filter(Objects::nonNull)
                .map(i -> i.getType() + " x" + i.getAmount()).toList() : List.of();
        return items.isEmpty() ? text : text + " " + items;
    }
}
