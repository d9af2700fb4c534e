package TeldaRix.dragonAbilities.util;

import TeldaRix.dragonAbilities.DragonAbilities;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Utility helper for mimicking Minecraft's "Totem of Undying" saving behaviour 
 * inside custom ability code:
 *  ‣ absorbs as much damage as possible via current absorption hearts
 *  ‣ if fatal and player holds/offhand a totem → removes one totem,
 *    sets health to 1, grants absorption + regen + fire‑resist, 
 *    and fires totem animation/sound
 */
public class TotemUtils {
    // single‑half‑heart value (1 == half heart in both NMS and Bukkit)
    private static final double HALF_HEART = 1.0;
    private TotemUtils() {}

    /**
     * Apply damage to target, respecting absorption hearts and totem rules.
     *
     * @param target target entity
     * @param damage total damage amount (half‑hearts)
     * @return true if the target was ultimately killed, false otherwise
     */
    public static boolean applyAbilityDamage(LivingEntity target, double damage) {
        // Zero or negative damage changes nothing and reports the target as alive.
        if (damage <= 0) return false;

        // 1. Drain current absorption first
        double remaining = drainAbsorption(target, damage);
        if (remaining <= 0) return false; // absorbed fully

        // 2. Non-lethal damage is applied directly
        double newHealth = target.getHealth() - remaining;
        // Example: health 8 with 6 remaining damage gives 2 health. Exactly 0 counts as fatal.
        if (newHealth > 0) {
            target.setHealth(newHealth);
            return false;
        }

        // 3. Fatal — look for a totem (Players only)
        if (target instanceof Player player) {
            ItemStack totem = findTotem(player);
            if (totem != null) {
                consumeTotem(player, totem);
                triggerTotemRevival(player);
                return false; // survived
            }
            
            // 4. Check for NoDeath ability
            DragonAbilities plugin = DragonAbilities.getInstance();
            if (plugin != null && plugin.isNoDeathPlayer(player)) {
                // Prevent death by setting health to minimum and skip kill
                player.setHealth(HALF_HEART);
                return false;
            }
        }

        // 5. No totem or not a Player → apply lethal damage
        target.setHealth(0);
        return true;
    }

    /**
     * Example: absorption 4 and damage 10 leaves absorption 0 and returns 6. Absorption 10 and
     * damage 4 leaves absorption 6 and returns 0.
     */
    private static double drainAbsorption(LivingEntity target, double damage) {
        double absorption = target.getAbsorptionAmount();
        if (absorption <= 0) return damage;
        if (absorption >= damage) {
            target.setAbsorptionAmount(absorption - damage);
            return 0;
        } else {
            target.setAbsorptionAmount(0);
            return damage - absorption;
        }
    }

    private static ItemStack findTotem(Player player) {
        ItemStack main = player.getInventory().getItemInMainHand();
        if (main.getType() == Material.TOTEM_OF_UNDYING) return main;
        ItemStack off  = player.getInventory().getItemInOffHand();
        if (off.getType()  == Material.TOTEM_OF_UNDYING) return off;
        return null;
    }

    private static void consumeTotem(Player player, ItemStack totem) {
        if (totem.getAmount() > 1) {
            totem.setAmount(totem.getAmount() - 1);
            return;
        }

        // Clear whichever hand it's in
        ItemStack main = player.getInventory().getItemInMainHand();
        if (main.getType() == Material.TOTEM_OF_UNDYING) {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        } else {
            player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
        }
    }

    private static void triggerTotemRevival(Player player) {
        // Core revival effects
        player.setHealth(HALF_HEART);
        player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 3, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 0, false, false, true));

        // Visual + sound feedback
        player.playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 1f, 1f);
        player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, player.getLocation().clone().add(0,1,0), 30, 0.5, 0.5, 0.5, 0.15);
    }
}
