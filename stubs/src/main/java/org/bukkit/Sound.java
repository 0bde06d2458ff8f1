// Stand-in for the Paper API: the sounds config.yml names.
package org.bukkit;

public enum Sound {
    ENTITY_ITEM_PICKUP, BLOCK_WOOD_PLACE
}
