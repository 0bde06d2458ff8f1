// Stand-in for the Paper API: what a player did with a block; the console only right-clicks.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
