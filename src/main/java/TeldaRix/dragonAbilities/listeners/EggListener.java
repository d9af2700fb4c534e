package TeldaRix.dragonAbilities.listeners;

import TeldaRix.dragonAbilities.DragonAbilities;
import TeldaRix.dragonAbilities.abilities.DragonsDomainExile;
import TeldaRix.dragonAbilities.abilities.FractureCloneExecution;
import TeldaRix.dragonAbilities.util.DragonEggItem;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class EggListener implements Listener {

    private final DragonAbilities plugin;

    public EggListener(DragonAbilities plugin) {
        this.plugin = plugin;
    }

    /**
     * Broadcast a message when a player picks up the dragon egg.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!DragonEggItem.isDragonEgg(plugin, event.getItem().getItemStack())) return;

        // Anonymous broadcast for all players
        Bukkit.broadcastMessage(
            ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "[ " +
            ChatColor.LIGHT_PURPLE + ChatColor.BOLD + "\u26A1 " + plugin.getAnonymousName() +
            ChatColor.WHITE + ChatColor.BOLD + " HAS OBTAINED THE DRAGON EGG" +
            ChatColor.DARK_PURPLE + ChatColor.BOLD + " \u26A1 ]"
        );
    }

    /**
     * Prevent the dragon egg item from being placed as a block.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Only eggs carrying the plugin tag are blocked; an ordinary dragon egg can still be
        // placed.
        if (!DragonEggItem.isDragonEgg(plugin, event.getItemInHand())) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(ChatColor.RED +
            "\u2716 The Dragon Egg cannot be placed \u2014 unstable void energy!");
    }

    /**
     * F key (swap hands) with dragon egg in either hand.
     * Shift+F = Clone Execution. Plain F = Dragon's Domain.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();

        boolean mainHasEgg = DragonEggItem.isDragonEgg(plugin, player.getInventory().getItemInMainHand());
        boolean offHasEgg  = DragonEggItem.isDragonEgg(plugin, player.getInventory().getItemInOffHand());
        if (!mainHasEgg && !offHasEgg) return; // no egg involved at all

        // Always cancel the swap when an egg is in either hand
        event.setCancelled(true);

        if (!player.hasPermission("dragonabilities.ability")) return;

        boolean sneaking = player.isSneaking();

        if (sneaking) {
            // Shift+F = Fracture Clone Execution
            FractureCloneExecution fc = plugin.getFractureClone();
            if (fc.isOnCooldown(player)) {
                player.sendMessage(ChatColor.RED + "\u2716 Fracture Clone Execution on cooldown! "
                    + ChatColor.YELLOW + fc.getRemainingCooldown(player) + "s remaining.");
                return;
            }
            fc.activate(player);
        } else {
            // Plain F = Dragon's Domain
            DragonsDomainExile domain = plugin.getDragonsDomain();
            // The active check comes before the cooldown check, so a running Domain reports
            // "already active" rather than a cooldown.
            if (domain.isActive(player.getUniqueId())) {
                player.sendMessage(ChatColor.RED + "Dragon's Domain is already active!");
                return;
            }
            if (domain.isOnCooldown(player)) {
                player.sendMessage(ChatColor.RED + "\u2716 Dragon's Domain on cooldown! "
                    + ChatColor.YELLOW + domain.getRemainingCooldown(player) + "s remaining.");
                return;
            }
            domain.activate(player);
        }
    }

    /**
     * NoDeath guard — lowers lethal damage so a no-death player is left at 1 HP.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnyDamage(EntityDamageEvent event) {
        // Runs at HIGHEST so it sees the damage after lower-priority listeners have changed it.
        // Example: health 6 and final damage 10 gives a result of -4, so the damage is set to 5.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!plugin.isNoDeathPlayer(player)) return;
        double resultHealth = player.getHealth() - event.getFinalDamage();
        if (resultHealth <= 0) {
            double clampedDamage = player.getHealth() - 1.0;
            event.setDamage(Math.max(0, clampedDamage));
        }
    }

    /**
     * Apply the Dragon's Domain or Fracture Clone mark damage multiplier, whichever is larger.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        double domainMult = plugin.getDragonsDomain().getDamageMultiplier(attacker, victim);
        double markMult   = plugin.getFractureClone().getMarkMultiplier(attacker, victim);
        double finalMult  = Math.max(domainMult, markMult);
        // The larger multiplier wins and the two are never multiplied together, so 1.5 and 1.3
        // give 1.5. An exact 1.0 leaves the damage untouched and skips the sound and particle
        // feedback.
        if (finalMult == 1.0) return;
        event.setDamage(event.getDamage() * finalMult);
        // Domain feedback is only shown when the victim is a player, while the mark sound plays
        // for any living victim.
        if (domainMult > 1.0 && victim instanceof Player vp) {
            attacker.playSound(attacker.getLocation(), Sound.ENTITY_ENDER_DRAGON_HURT, 0.6f, 1.2f);
            attacker.playSound(attacker.getLocation(), Sound.ENTITY_PLAYER_HURT,        0.4f, 0.3f);
            victim.getWorld().spawnParticle(Particle.DRAGON_BREATH,
                    vp.getLocation().clone().add(0, 1, 0), 14, 0.4, 0.4, 0.4, 0.05);
        }
        if (markMult > 1.0) {
            attacker.playSound(attacker.getLocation(), Sound.ENTITY_ENDERMAN_STARE, 0.3f, 1.8f);
        }
    }

    /**
     * Right-click handling: blocks restricted items while silenced or assault-locked,
     * and performs a Time Fracture blink when right-clicking with the dragon egg during a time stop.
     * The vanilla interaction with the egg is always cancelled.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;

        Player player = event.getPlayer();

        // Determine which hand triggered this event
        EquipmentSlot triggerHand = event.getHand();
        // The event fires separately for each hand. Only the item in the hand that fired it is
        // checked, so an egg in the other hand does not trigger a blink.
        ItemStack handItem =
            triggerHand == EquipmentSlot.HAND ? player.getInventory().getItemInMainHand()
                                              : player.getInventory().getItemInOffHand();
        boolean thisHandIsEgg = DragonEggItem.isDragonEgg(plugin, handItem);

        // Reality Rip Silence: block Ender Pearl, Wind Charge, Cobweb
        if (plugin.getRealityRip().isSilenced(player)) {
            Material used = handItem.getType();
            if (used == Material.ENDER_PEARL || used == Material.WIND_CHARGE || used == Material.COBWEB) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "\u2716 SILENCED! " +
                    ChatColor.RED + "Cannot use this item while Reality Ripped!");
                return;
            }
        }

        // Fracture Clone assault-lock: block Ender Pearl and Wind Charge for the target
        if (plugin.getFractureClone().isAssaultLocked(player.getUniqueId())) {
            Material used = handItem.getType();
            if (used == Material.ENDER_PEARL || used == Material.WIND_CHARGE) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "\u2716 FRACTURED! " +
                    ChatColor.RED + "You cannot pearl or use wind charges during the Clone Execution!");
                return;
            }
        }

        // Every egg right-click is cancelled here even when no time stop is running.
        if (!thisHandIsEgg) return;

        // Block the vanilla interaction regardless of ability state
        event.setCancelled(true);

        // Execute Time Fracture blink if caster is in a time stop
        if (plugin.getTimeFracture().isInTimeStop(player.getUniqueId())) {
            int charges = plugin.getTimeFracture().getBlinkUses(player.getUniqueId());
            if (charges <= 0) {
                player.sendMessage(ChatColor.RED + "\u2716 No blink charges remaining!");
            } else {
                plugin.getTimeFracture().executeBlink(player);
            }
        }
    }
}
