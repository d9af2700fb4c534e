/*
 * Builds the special dragon egg and later recognizes it by a byte flag stored under a
 * plugin-namespaced key in the item's persistent data container. createDragonEgg writes that flag,
 * and isDragonEgg checks only the DRAGON_EGG material and the flag's presence, so name, lore and
 * enchantment play no part in recognition. Both methods must receive the same plugin so that their
 * keys match.
 */
package TeldaRix.dragonAbilities.util;

import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class DragonEggItem {

    /**
     * isDragonEgg rebuilds the key from this name, so changing it stops eggs created earlier from
     * being recognized.
     */
    public static final String DRAGON_EGG_KEY = "dragon_egg_special";

    /**
     * Creates the special Dragon Egg item with custom lore and a name showing the given display name.
     */
    public static ItemStack createDragonEgg(JavaPlugin plugin, String displayName) {
        ItemStack egg = new ItemStack(Material.DRAGON_EGG);
        ItemMeta meta = egg.getItemMeta();
        
        // A null or empty name gives plain "Dragon Egg"; for example, "Nova" gives "Nova's Dragon
        // Egg" in two shades of purple.
        String name = (displayName != null && !displayName.isEmpty()) ?
            ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + displayName + "'s " +
            ChatColor.LIGHT_PURPLE + ChatColor.BOLD + "Dragon Egg" :
            ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "Dragon Egg";
        
        meta.setDisplayName(name);

        List<String> lore = Arrays.asList(
            ChatColor.DARK_GRAY + "━━━━━━━━━━━━━━━━━━━━━",
            ChatColor.LIGHT_PURPLE + "✦ " + ChatColor.WHITE + "ABILITY I  " + ChatColor.DARK_PURPLE + "Time Fracture",
            ChatColor.GRAY + "  /egg ability 1 " + ChatColor.DARK_GRAY + "» " + ChatColor.YELLOW + "90s cooldown",
            ChatColor.LIGHT_PURPLE + "✦ " + ChatColor.WHITE + "ABILITY II " + ChatColor.DARK_PURPLE + "Reality Rip",
            ChatColor.GRAY + "  /egg ability 2 " + ChatColor.DARK_GRAY + "» " + ChatColor.YELLOW + "25s cooldown",
            ChatColor.DARK_GRAY + "━━━━━━━━━━━━━━━━━━━━━",
            ChatColor.DARK_PURPLE + "⚠ " + ChatColor.RED + "Unstable Void Energy",
            ChatColor.DARK_GRAY + "━━━━━━━━━━━━━━━━━━━━━"
        );

        meta.setLore(lore);
        // Passing true allows the enchantment regardless of level limits; HIDE_ENCHANTS then keeps
        // it out of the tooltip.
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);

        // Mark this as the special dragon egg for ability usage
        NamespacedKey key = new NamespacedKey(plugin, DRAGON_EGG_KEY);
        // The stored value 1 is never read back; only the presence of the key counts.
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);

        egg.setItemMeta(meta);
        return egg;
    }

    /**
     * Returns true if the given item is the special Dragon Egg that grants abilities.
     */
    public static boolean isDragonEgg(JavaPlugin plugin, ItemStack item) {
        // Null or any other material returns false before the meta is read.
        if (item == null || item.getType() != Material.DRAGON_EGG) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        NamespacedKey key = new NamespacedKey(plugin, DRAGON_EGG_KEY);
        PersistentDataContainer container = meta.getPersistentDataContainer();
        // Matches only if the key is stored with the BYTE type.
        return container.has(key, PersistentDataType.BYTE);
    }
}
