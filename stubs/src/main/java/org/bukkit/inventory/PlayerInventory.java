// Stand-in for the Bukkit API (Minecraft server 1.21), not the real API: only what DragonAbilities and the stand-in server use.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;

/** The main hand, the off hand and the rest of a player's inventory. An empty hand holds air. */
public class PlayerInventory {
    private ItemStack mainHand = new ItemStack(Material.AIR), offHand = new ItemStack(Material.AIR);
    private final List<ItemStack> rest = new ArrayList<>();

    public ItemStack getItemInMainHand() { return mainHand; }
    public ItemStack getItemInOffHand() { return offHand; }
    public void setItemInMainHand(ItemStack item) { mainHand = item == null ? new ItemStack(Material.AIR) : item; }
    public void setItemInOffHand(ItemStack item) { offHand = item == null ? new ItemStack(Material.AIR) : item; }

    /** Fills the main hand, then the off hand, then the 35 other slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            if (mainHand.getType() == Material.AIR) mainHand = items[i].clone();
            else if (offHand.getType() == Material.AIR) offHand = items[i].clone();
            else if (rest.size() < 35) rest.add(items[i].clone());
            else left.put(i, items[i]);
        }
        return left;
    }
}
