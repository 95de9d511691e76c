// Stand-in for the Minecraft server's Bukkit API: a player's 36 slots and 4 armour slots; slot 0 is held.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

public class PlayerInventory {
    private ItemStack[] contents = new ItemStack[36];
    private ItemStack[] armour = new ItemStack[4];

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void setContents(ItemStack[] items) {
        contents = Arrays.copyOf(items, 36);
    }

    public ItemStack[] getArmorContents() {
        return armour.clone();
    }

    public void setArmorContents(ItemStack[] items) {
        armour = Arrays.copyOf(items, 4);
    }

    public void clear() {
        Arrays.fill(contents, null);
        Arrays.fill(armour, null);
    }

    public ItemStack getItemInMainHand() {
        // An empty hand gives null here; Bukkit gives an air item.
        return contents[0];
    }

    public void setItemInMainHand(ItemStack item) {
        contents[0] = item;
    }

    /** Puts armour on, anything else into the first empty slot. */
    public void give(ItemStack item) {
        int slot = item.getType().ordinal() - Material.IRON_BOOTS.ordinal();
        if (slot >= 0) {
            armour[slot] = item;
        } else {
            contents[Arrays.asList(contents).indexOf(null)] = item;
        }
    }
}
