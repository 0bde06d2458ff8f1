// Stand-in for the Paper API: the entity types the plug-in, the console and the tests use.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, BLOCK_DISPLAY, ITEM, MINECART, PIG, COW, SHEEP, CHICKEN, ZOMBIE, VILLAGER
}
