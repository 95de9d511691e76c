// Stand-in for the Minecraft server's Bukkit API: the items the plugin, the start and the tests use.
package org.bukkit;

public enum Material {
    FILLED_MAP, DIAMOND_SWORD, BREAD,
    // Armour, in the order of the armour slots
    IRON_BOOTS, IRON_LEGGINGS, IRON_CHESTPLATE, IRON_HELMET
}
