// Stand-in for the Minecraft server's Bukkit API: an item with its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /**
     * Returns the stored meta itself, not a copy as Bukkit does, so edits stick without
     * setItemMeta.
     */
    public ItemMeta getItemMeta() {
        if (meta == null) {
            meta = type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta();
        }
        return meta;
    }

    public void setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta;
    }

    @Override
    public String toString() {
        return type.name();
    }
}
