/*
 * Each test builds a new in-memory server over a fresh temporary plugins folder, enables the
 * plug-in from plugin.yml, lays stone under the spot where a new player appears, and joins alice
 * already sneaking. The tests then act through right-clicks, commands, ticks, quits, joins and a
 * restart. They check the blocks, entities, riders, chat lines and sounds that result. The helpers
 * build a named chest, spawn mobs away from alice, pick a carried display by its billboard and
 * find a dropped item.
 */
package com.weldetor.carryon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.ContainerState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.BlockDisplay.Billboard;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

/** Drives the plug-in as the stand-in server loads it from plugin.yml: one test a job, then the rules they rest on. */
class CarryOnTest {
    @TempDir
    File folder;
    Server server;
    CarryOnPlugin plugin;
    World world;
    Block ground;
    Player alice;

    @BeforeEach
    void start() throws Exception {
        // A new server each test means no players, worlds or saved carry data are shared between
        // tests.
        server = new Server(folder);
        server.enablePlugin();
        plugin = (CarryOnPlugin) server.getPlugin();
        world = server.getWorld("world");
        // A new player stands at 0.5 64 0.5, so this stone at y 63 is the block under alice's feet
        // and the target of most placing clicks.
        ground = world.getBlockAt(0, 63, 0);
        ground.setType(Material.STONE);
        alice = server.join("alice");
        // The refusals test shows that an unsneaking right-click picks nothing up, so every test
        // starts sneaking.
        alice.setSneaking(true);
    }

    /** a chest facing east, named Loot, holding three diamonds, at 2 64 0 */
    Block chest() {
        Block block = world.getBlockAt(2, 64, 0);
        BlockData.Facing east = new BlockData.Facing(Material.CHEST);
        east.setFacing(BlockFace.EAST);
        block.setBlockData(east);
        // Passing false gives the block's live state, so the name and diamonds land in the block
        // itself with no update() call.
        ContainerState state = (ContainerState) block.getState(false);
        state.customName(Component.text("Loot"));
        state.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        return block;
    }

    static String held(BlockState state) {
        ContainerState chest = (ContainerState) state;
        ItemStack first = chest.getInventory().getContents()[0];
        // Reads only the first slot, e.g. chest() gives "Loot DIAMOND x3".
        return ((TextComponent) chest.customName()).content() + " " + first.getType() + " x" + first.getAmount();
    }

    Mob spawn(EntityType type) {
        // Mobs appear at 3 64 3, away from alice, so a placed mob's new spot proves it was moved.
        return (Mob) world.spawnEntity(new Location(world, 3, 64, 3), type);
    }

    String last(Player player) {
        return player.getMessages().get(player.getMessages().size() - 1);
    }

    boolean carrying() {
        return plugin.getCarryManager().isCarrying(alice);
    }

    BlockDisplay display(Billboard billboard) {
        // Every passenger is cast to BlockDisplay, so this is only called while a block, not a
        // mob, rides alice.
        return (BlockDisplay) alice.getPassengers().stream()
                .filter(e -> ((BlockDisplay) e).getBillboard() == billboard).findFirst().orElseThrow();
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    Item dropped() {
        // Throws when no item entity is in the world.
        return (Item) world.getEntities().stream().filter(Item.class::isInstance).findFirst().orElseThrow();
    }

    @Test
    void enablesWithConfigListenerAndCommand() {
        // config.yml under the plug-in's data folder shows the default config was written on
        // enable.
        assertTrue(new File(folder, "CarryOn/config.yml").isFile());
        // A true answer shows the listener is registered, and the drop afterwards shows the
        // command is routed.
        assertTrue(alice.rightClick(spawn(EntityType.PIG)));
        alice.performCommand("carryon drop");
        assertFalse(carrying());
    }

    @Test
    void picksUpMob() {
        Mob pig = spawn(EntityType.PIG);
        alice.rightClick(pig);
        assertEquals(alice, pig.getVehicle());
        // A carried mob is frozen and unhurtable; placing or dropping gives its AI back.
        assertFalse(pig.hasAI() || pig.isAware() || pig.isCollidable());
        assertTrue(pig.isInvulnerable());
        assertEquals(List.of("ENTITY_ITEM_PICKUP"), alice.getSounds());
        // Messages are checked by their ending because the configured prefix comes first.
        assertTrue(last(alice).endsWith("You picked up the pig."));
    }

    @Test
    void picksUpChestShowingOnlyViewerDisplay() {
        Player bob = server.join("bob");
        Block chest = chest();
        assertTrue(alice.rightClick(chest, BlockFace.UP));
        assertEquals(Material.AIR, chest.getType());
        // No item entity means the chest's contents went with the carry rather than spilling.
        assertTrue(world.getEntities().stream().noneMatch(Item.class::isInstance));
        // Both the carrier and another player see the FIXED display and never the CENTER one.
        for (Player viewer : List.of(alice, bob)) {
            assertFalse(viewer.canSee(display(Billboard.CENTER)));
            assertTrue(viewer.canSee(display(Billboard.FIXED)));
        }
    }

    @Test
    void placesChestRefilledAfterFourTicksAndMobAtBlockCentre() {
        alice.rightClick(chest(), BlockFace.UP);
        // The east face of the stone at 0 63 0 targets 1 63 0, and the chest keeps its east
        // facing.
        alice.rightClick(ground, BlockFace.EAST);
        Block placed = world.getBlockAt(1, 63, 0);
        assertEquals("CHEST[facing=east]", placed.getBlockData().toString());
        assertTrue(alice.getPassengers().isEmpty());
        // The name and diamonds are checked only after four ticks, when the placed chest has been
        // refilled.
        ticks(4);
        assertEquals("Loot DIAMOND x3", held(placed.getState()));

        Mob pig = spawn(EntityType.PIG);
        alice.rightClick(pig);
        // The pig is set on the block above the stone, centred to 0.50 64.00 0.50.
        alice.rightClick(ground, BlockFace.UP);
        assertNull(pig.getVehicle());
        assertEquals("0.50 64.00 0.50 yaw 0.0", pig.getLocation().toString());
        assertTrue(pig.hasAI());
    }

    @Test
    void stacksCarriedMobOnTopOfStack() {
        Mob pig = spawn(EntityType.PIG), cow = spawn(EntityType.COW), sheep = spawn(EntityType.SHEEP);
        cow.addPassenger(sheep);
        alice.rightClick(pig);
        // Clicking the cow stacks the pig on the topmost rider, the sheep, not on the cow; the pig
        // is freed and the carry ends.
        alice.rightClick(cow);
        assertEquals(sheep, pig.getVehicle());
        assertTrue(pig.hasAI() && !pig.isInvulnerable());
        assertFalse(carrying());
    }

    @Test
    void cannotEnterVehicleWhileCarrying() {
        alice.rightClick(spawn(EntityType.PIG));
        assertFalse(alice.enter(world.spawnEntity(new Location(world, 5, 64, 5), EntityType.MINECART)));
        assertTrue(last(alice).endsWith("You cannot ride while carrying something."));
    }

    @Test
    void loadComesBackAfterQuitAndAfterRestart() throws Exception {
        alice.rightClick(chest(), BlockFace.UP);
        // A quit removes the carried chest's entities from the world, yet the rejoin below still
        // has the load to place.
        server.quit(alice);
        assertTrue(world.getEntities().isEmpty());
        server.join("alice");
        alice.rightClick(ground, BlockFace.UP);
        ticks(4);
        assertEquals("Loot DIAMOND x3", held(world.getBlockAt(0, 64, 0).getState()));

        Mob pig = spawn(EntityType.PIG);
        pig.customName(Component.text("Bacon"));
        alice.rightClick(pig);
        // A restart gives no quit event, so only the save on disable keeps the pig; the old pig is
        // removed and a new one with the same name rides alice on join, still frozen.
        server.restart();
        assertFalse(pig.isValid());
        server.join("alice");
        Mob back = (Mob) alice.getPassengers().get(0);
        assertEquals("PIG Bacon", back.createSnapshot().getAsString());
        assertFalse(back.hasAI());
    }

    @Test
    void viewerDisplayFollowsYawShowsToLateJoinerAndIsRemade() {
        alice.rightClick(chest(), BlockFace.UP);
        BlockDisplay viewer = display(Billboard.FIXED);
        alice.teleport(new Location(world, 0.5, 64, 0.5, 90, 0));
        // One tick is enough for the viewer display to take the carrier's new yaw.
        server.tick();
        assertEquals(90, viewer.getLocation().getYaw());

        Player bob = server.join("bob");
        assertTrue(bob.canSee(viewer));
        // A player who joins later also sees only the FIXED display.
        assertFalse(bob.canSee(display(Billboard.CENTER)));

        viewer.remove();
        // Within one tick a removed viewer display is remade, so display() finds a new FIXED one.
        server.tick();
        assertTrue(bob.canSee(display(Billboard.FIXED)));
    }

    @Test
    void toggleIsToldAndSilencesMessages() {
        // Messages start on, so a bare toggle turns them off and still reports it.
        alice.performCommand("carryon toggle");
        assertTrue(last(alice).endsWith("Carry messages are off."));
        int told = alice.getMessages().size();
        alice.rightClick(spawn(EntityType.PIG));
        assertEquals(told, alice.getMessages().size());
        alice.performCommand("carryon toggle on");
        assertTrue(last(alice).endsWith("Carry messages are on."));

        // The global switch is read live and silences bob, who never toggled.
        plugin.getConfig().set("show-messages", false);
        Player bob = server.join("bob");
        bob.setSneaking(true);
        assertTrue(bob.rightClick(spawn(EntityType.PIG)));
        assertTrue(bob.getMessages().isEmpty());
    }

    @Test
    void dropLeavesChestItemWithContentsAndSetsMobDown() {
        alice.rightClick(chest(), BlockFace.UP);
        alice.performCommand("carryon drop");
        Item item = dropped();
        // The dropped item lies exactly at alice's spot and keeps the chest's name and contents in
        // its stored block state.
        assertEquals(alice.getLocation().toString(), item.getLocation().toString());
        assertEquals("Loot DIAMOND x3", held(((BlockStateMeta) item.getItemStack().getItemMeta()).getBlockState()));

        Mob pig = spawn(EntityType.PIG);
        alice.rightClick(pig);
        alice.performCommand("carryon drop");
        assertNull(pig.getVehicle());
        assertTrue(pig.hasAI());
    }

    @Test
    void placeSetsLoadOnBlockAboveFeet() {
        alice.rightClick(chest(), BlockFace.UP);
        alice.performCommand("carryon place");
        // With alice's feet at y 64, the chest is set at y 65.
        assertEquals(Material.CHEST, world.getBlockAt(0, 65, 0).getType());
    }

    @Test
    void refusals() {
        Block chest = chest();
        Mob pig = spawn(EntityType.PIG), cow = spawn(EntityType.COW), zombie = spawn(EntityType.ZOMBIE);
        plugin.getConfig().set("blacklisted-worlds", List.of("world"));
        alice.rightClick(chest, BlockFace.UP);
        alice.rightClick(pig);
        // A blacklisted world refuses the chest and the pig alike, each with its own message.
        assertEquals(2, alice.getMessages().stream().filter(m -> m.endsWith("You cannot carry things in this world.")).count());
        plugin.getConfig().set("blacklisted-worlds", List.of());

        cow.addPassenger(spawn(EntityType.SHEEP));
        alice.rightClick(cow);
        assertTrue(last(alice).endsWith("That is carrying something already."));
        alice.rightClick(ground, BlockFace.UP);
        // The zombie is refused as well, since nothing is carried afterwards.
        alice.rightClick(zombie);
        assertFalse(carrying());

        // Anything in the main hand blocks pickup of blocks and mobs.
        alice.getInventory().setItemInMainHand(new ItemStack(Material.STICK));
        alice.rightClick(chest, BlockFace.UP);
        alice.rightClick(pig);
        assertFalse(carrying());
        alice.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        alice.setSneaking(false);
        alice.rightClick(chest, BlockFace.UP);
        alice.rightClick(pig);
        assertFalse(carrying());
        alice.setSneaking(true);
        alice.deny("carryon.use");
        // Without carryon.use the click is not handled at all.
        assertFalse(alice.rightClick(chest, BlockFace.UP));
        assertFalse(carrying());
    }

    @Test
    void stackingDisabledAndOccupiedSpotKeepTheCarry() {
        // With stacking off, clicking the cow while carrying the pig is refused.
        plugin.getConfig().set("mob-stacking.enabled", false);
        alice.rightClick(spawn(EntityType.PIG));
        alice.rightClick(spawn(EntityType.COW));
        assertTrue(last(alice).endsWith("You are not allowed to do that."));
        // Dirt on the target spot stops placing, so the pig stays carried.
        world.getBlockAt(0, 64, 0).setType(Material.DIRT);
        alice.rightClick(ground, BlockFace.UP);
        assertTrue(carrying());
    }

    @Test
    void changedBlockBeforeRestoreDropsStoredItems() {
        alice.rightClick(chest(), BlockFace.UP);
        alice.rightClick(ground, BlockFace.EAST);
        // The block is changed before the four-tick refill, so the stored diamonds drop as one
        // stack at the block's centre instead.
        world.getBlockAt(1, 63, 0).setType(Material.STONE);
        ticks(4);
        Item item = dropped();
        assertEquals(Material.DIAMOND, item.getItemStack().getType());
        assertEquals(3, item.getItemStack().getAmount());
        assertEquals("1.50 63.50 0.50 yaw 0.0", item.getLocation().toString());
    }

    @Test
    void messageGetsPrefixColoursAndPlaceholders() {
        plugin.getConfig().set("messages.prefix", "&6[P] ");
        plugin.getConfig().set("messages.pickup-success", "&aGot %target%");
        alice.rightClick(spawn(EntityType.PIG));
        // Both & codes become section signs and %target% becomes the lower-case mob name.
        assertEquals("\u00a76[P] \u00a7aGot pig", last(alice));
    }

    @Test
    void unreadableStoredCarryRestoresNothingAndIsCleared() {
        // The data is written while alice is offline, and her join reads it under the plug-in's
        // namespace.
        server.quit(alice);
        PersistentDataContainer data = alice.getPersistentDataContainer();
        NamespacedKey type = new NamespacedKey(plugin, "carry_type");
        data.set(type, PersistentDataType.STRING, "BLOCK");
        data.set(new NamespacedKey(plugin, "carry_data"), PersistentDataType.STRING, "not an item");
        server.join("alice");
        assertFalse(carrying());
        // Unreadable stored data restores nothing and its type key is removed.
        assertFalse(data.has(type, PersistentDataType.STRING));
    }

    @Test
    void unknownSoundPlaysNothingAndWarns() {
        List<String> warnings = new ArrayList<>();
        // add returns true, so the filter collects each message and returns false, keeping it out
        // of the log.
        plugin.getLogger().setFilter(record -> !warnings.add(record.getMessage()));
        plugin.getConfig().set("sounds.pickup", "NO_SUCH_SOUND");
        alice.rightClick(spawn(EntityType.PIG));
        plugin.getLogger().setFilter(null);
        assertTrue(alice.getSounds().isEmpty());
        // An unknown sound name plays nothing and gives exactly one warning.
        assertEquals(List.of("Invalid sound in config: NO_SUCH_SOUND"), warnings);
    }

    @Test
    void badCommandInputGetsUsage() {
        String usage = "/carryon toggle [on|off] | drop | place";
        // No argument, an unknown word and a bad toggle value all get plugin.yml's usage line.
        for (String bad : List.of("carryon", "carryon fly", "carryon toggle maybe")) {
            alice.performCommand(bad);
            assertEquals(usage, last(alice));
        }
        List<String> console = new ArrayList<>();
        // A console sender is not a player, so even a valid drop gets the usage line.
        server.dispatchCommand(console::add, "carryon drop");
        assertEquals(List.of(usage), console);
    }
}
