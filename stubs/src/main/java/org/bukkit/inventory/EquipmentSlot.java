// Stand-in for the Paper API: the hand an interaction came from; the console only uses the main hand.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
