/*
 * Dragon's Domain ability. activate records the caster's cooldown start and position, then
 * collects every other player in the caster's world within the capture radius. It saves each
 * target's location and game mode, switches them to adventure and teleports them to a fixed domain
 * point, with the caster following 5 ticks later. A per-tick task then pulls the captured players
 * toward the caster and draws particles until the configured duration runs out, when end restores
 * targets and caster. UUID-keyed maps carry the shared state: playerToHolder links each target to
 * the caster holding it, while playerOrigin and oldGamemodes hold what end, onQuit and cancelAll
 * put back. As a listener it also blocks building by held players.
 */
package TeldaRix.dragonAbilities.abilities;

import TeldaRix.dragonAbilities.DragonAbilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * DRAGON'S DOMAIN: EXILE
 *
 * All players within the capture radius are teleported to the configured domain
 * coordinates in the caster's world, switched to adventure mode and locked in
 * for the configured duration while being pulled toward the caster.
 *
 * The caster deals multiplied damage to the players it locked in.
 */
public class DragonsDomainExile implements Listener {

    private final DragonAbilities plugin;

    /**
     * Activation time in milliseconds per caster; entries are never removed, so a cooldown
     * outlasts the domain itself.
     */
    private final Map<UUID, Long>     cooldowns     = new HashMap<>();
    /**
     * Casters whose domain is still running; cleanup removes them.
     */
    private final Set<UUID>           active        = new HashSet<>();
    /**
     * Caster position at activation, used by end to send the caster back.
     */
    private final Map<UUID, Location> holderOrigin  = new HashMap<>();
    /**
     * A target's position before its first capture; presence here and in playerToHolder marks a
     * player as locked in.
     */
    private final Map<UUID, Location> playerOrigin  = new HashMap<>();
    /**
     * Target UUID to the UUID of the caster holding it, so one target belongs to at most one
     * domain at a time.
     */
    private final Map<UUID, UUID>     playerToHolder = new HashMap<>();
    /**
     * The repeating task of each caster, kept so cleanup and cancelAll can stop it.
     */
    private final Map<UUID, BukkitTask> tasks       = new HashMap<>();
    /**
     * Game mode each target had before being switched to adventure.
     */
    private final Map<UUID, GameMode>  oldGamemodes = new HashMap<>();

    public DragonsDomainExile(DragonAbilities plugin) {
        this.plugin = plugin;
    }

    /**
     * These getters read the config on every call, so changed values apply from the next read on.
     */
    private int getCooldown()   { return plugin.getConfig().getInt("dragons-domain.cooldown", 80); }
    private int getDuration()   { return plugin.getConfig().getInt("dragons-domain.duration", 20); }
    private int getRadius()     { return plugin.getConfig().getInt("dragons-domain.capture-radius", 20); }
    private double getDamageMultiplier() { return plugin.getConfig().getDouble("dragons-domain.damage-multiplier", 1.2); }
    private double getPullStrength() { return plugin.getConfig().getDouble("dragons-domain.pull-strength", 0.4); }
    private int getDarknessAmplifier() { return plugin.getConfig().getInt("dragons-domain.darkness-amplifier", 1); }
    private int getSlownessAmplifier() { return plugin.getConfig().getInt("dragons-domain.slowness-amplifier", 1); }
    private int getMiningFatigueAmplifier() { return plugin.getConfig().getInt("dragons-domain.mining-fatigue-amplifier", 4); }

    /**
     * Uses the caster's world and adds 0.5 to x and z to stand in the middle of the block, e.g.
     * 3000 becomes 3000.5.
     */
    private Location getDomain(World w) {
        double x = plugin.getConfig().getDouble("dragons-domain.domain-x", 3000.0);
        double y = plugin.getConfig().getDouble("dragons-domain.domain-y",  200.0);
        double z = plugin.getConfig().getDouble("dragons-domain.domain-z", 3000.0);
        return new Location(w, x + 0.5, y, z + 0.5);
    }

    /**
     * Scales a base volume by the master setting, e.g. 1.0 × 0.55 = 0.55.
     */
    private float vol(float base) {
        return (float)(base * plugin.getConfig().getDouble("master-sound-volume", 0.30));
    }

    public boolean isActive(UUID id) { return active.contains(id); }

    /**
     * With an 80 s cooldown the window is 80000 ms; a caster who activated 30 s ago is still on
     * cooldown.
     */
    public boolean isOnCooldown(Player p) {
        return cooldowns.containsKey(p.getUniqueId()) &&
                System.currentTimeMillis() - cooldowns.get(p.getUniqueId()) < getCooldown() * 1000L;
    }

    /**
     * Integer division truncates, so 79.5 s left reports 79; a player who never activated gets 0.
     */
    public long getRemainingCooldown(Player p) {
        UUID id = p.getUniqueId();
        if (!cooldowns.containsKey(id)) return 0;
        long elapsed = System.currentTimeMillis() - cooldowns.get(id);
        long total   = getCooldown() * 1000L;
        return Math.max(0, (total - elapsed) / 1000L);
    }

    // ─── Build Block Lock ────────────────────────────────────────────────
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        // Only held targets are checked, so the caster can still place blocks.
        if (playerToHolder.containsKey(p.getUniqueId())) {
            e.setCancelled(true);
            p.sendMessage(ChatColor.RED + "You cannot build inside the Dragon's Domain!");
        }
    }

    // ─── Damage Multiplier for Exiled Players ────────────────────────────

    public double getDamageMultiplier(Player attacker, LivingEntity victim) {
        if (victim instanceof Player vp) {
            UUID vid = vp.getUniqueId();
            if (!playerToHolder.containsKey(vid)) return 1.0;
            UUID holder = playerToHolder.get(vid);
            return attacker.getUniqueId().equals(holder) ? getDamageMultiplier() : 1.0;
        }
        return 1.0;
    }

    // ─── Activate ─────────────────────────────────────────────────────────

    private void applyExileEffects(Player p) {
        // 7 s is 140 ticks; the task reapplies the effects every 100 ticks, so they do not lapse
        // while the domain runs.
        int dur = 7 * 20;
        // The three false flags make the effects non-ambient, without particles and without an
        // icon.
        p.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, dur, getDarknessAmplifier(), false, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, dur, getSlownessAmplifier(), false, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, dur, getMiningFatigueAmplifier(), false, false, false));
    }

    /**
     * No cooldown or active check is made here; it starts a domain whenever it is called.
     */
    public void activate(Player caster) {
        UUID id = caster.getUniqueId();
        World w  = caster.getWorld();
        Location origin = caster.getLocation();

        // The cooldown starts at activation, not when the domain ends.
        cooldowns.put(id, System.currentTimeMillis());
        active.add(id);
        holderOrigin.put(id, origin.clone());

        Location domain = getDomain(w);

        List<Player> targets = new ArrayList<>();
        for (Player p : w.getPlayers()) {
            if (p.equals(caster)) continue;
            // Squared distances avoid a square root, e.g. radius 20 compares against 400; all
            // players come from the caster's world, so distanceSquared never mixes worlds.
            if (p.getLocation().distanceSquared(origin) <= getRadius() * getRadius()) {
                targets.add(p);
            }
        }

        // Broadcast to the whole server, not only to the targets.
        Bukkit.broadcastMessage(ChatColor.DARK_PURPLE + "🌑 DRAGON'S DOMAIN: EXILE ACTIVATED");
        Bukkit.broadcastMessage(ChatColor.RED + "☠ All nearby players have been LOCKED inside the Domain...");

        w.playSound(origin, Sound.ENTITY_WITHER_SPAWN, vol(1.2f), 0.6f);

        for (Player t : targets) {
            // The origin and game mode must be saved before the switch and the teleport, because
            // end restores from these entries. A player already held by another domain keeps the
            // entries of its first capture and goes to this caster.
            playerOrigin.putIfAbsent(t.getUniqueId(), t.getLocation().clone());
            playerToHolder.put(t.getUniqueId(),  id);
            oldGamemodes.putIfAbsent(t.getUniqueId(), t.getGameMode());
            t.setGameMode(GameMode.ADVENTURE);
            t.teleport(domain);
            applyExileEffects(t);
            t.sendMessage(ChatColor.RED + "☠ YOU ARE LOCKED IN THE DRAGON'S DOMAIN");
            t.sendMessage(ChatColor.GRAY + "Survive until the Domain collapses...");
            t.playSound(t.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, vol(1.0f), 0.8f);
        }

        // The caster follows 5 ticks after the targets and only if still online.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (caster.isOnline()) caster.teleport(domain);
        }, 5L);

        // Runs every tick, starting at once.
        BukkitTask task = new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                // onQuit ends the domain and sends the caster back while it is still online. Should
                // the caster be gone anyway, forceEnd still releases the targets.
                if (!caster.isOnline()) { cancel(); forceEnd(id); return; }
                tick++;

                // With duration 20 the domain ends when tick reaches 400.
                if (tick >= getDuration() * 20) {
                    cancel();
                    end(id, caster);
                    return;
                }

                // The centre follows the caster's current position, so the pull target moves with
                // the caster.
                Location center = caster.getLocation();
                w.spawnParticle(Particle.PORTAL, center, 25, 2.0, 1.0, 2.0, 0.05);
                w.spawnParticle(Particle.DRAGON_BREATH, center, 10, 1.0, 1.0, 1.0, 0.02);

                // Iterates a copy of the keys, and the holder check lets overlapping domains each
                // pull only their own targets.
                for (UUID uid : new HashSet<>(playerToHolder.keySet())) {
                    if (!playerToHolder.get(uid).equals(id)) continue;
                    Player p = Bukkit.getPlayer(uid);
                    // onQuit releases targets that leave; any still offline are skipped.
                    if (p == null) continue;

                    Location pLoc = p.getLocation();
                    // Pull toward the caster in the XZ plane only
                    double dx = center.getX() - pLoc.getX();
                    double dz = center.getZ() - pLoc.getZ();
                    Vector pull = new Vector(dx, 0, dz);
                    // Skips a near-zero vector, which cannot be normalized; otherwise a horizontal
                    // push of pull-strength length is added every tick, e.g. 0.1 blocks per tick
                    // on top of current velocity.
                    if (pull.length() > 0.01) {
                        pull.normalize().multiply(getPullStrength());
                        p.setVelocity(p.getVelocity().add(pull));
                    }

                    // ── ENDER DRAGON END PORTAL VORTEX TRAIL (every 4 ticks) ─────
                    if (tick % 4 == 0) {
                        Location from = pLoc.clone().add(0, 1, 0);
                        Location to   = center.clone().add(0, 1, 0);
                        Vector   trail = to.toVector().subtract(from.toVector());
                        double   len   = trail.length();
                        if (len > 1) {
                            trail.normalize();
                            double step = 1.2;
                            double maxTrail = Math.min(len, 8);
                            for (double d = 0; d < maxTrail; d += step) {
                                Location pt = from.clone().add(trail.clone().multiply(d));
                                // End-portal enderman dust swirls
                                p.getWorld().spawnParticle(Particle.PORTAL, pt, 4, 0.08, 0.08, 0.08, 0.0);
                                // Dragon breath wisps mixed in
                                p.getWorld().spawnParticle(Particle.DRAGON_BREATH, pt, 2, 0.08, 0.08, 0.08, 0.01);
                            }
                        }
                    }
                    p.getWorld().spawnParticle(Particle.PORTAL, pLoc.clone().add(0, 1, 0), 4, 0.2, 0.2, 0.2, 0.01);
                    
                    // Re-apply exile effects every 5 seconds so they stay active
                    if (tick % 100 == 0) applyExileEffects(p);
                }

                // Once a second, since 20 ticks make one second.
                if (tick % 20 == 0) {
                    w.playSound(center, Sound.BLOCK_PORTAL_AMBIENT, vol(0.6f), 0.8f);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
        // Stored after scheduling so cleanup can find and cancel it.
        tasks.put(id, task);
    }

    // ─── End / Exile Collapse ────────────────────────────────────────────

    private void end(UUID id, Player caster) {
        // Caster is null when reached through forceEnd for an offline caster, so sounds and the
        // return teleport are skipped.
        if (caster != null) {
            World w = caster.getWorld();
            w.playSound(caster.getLocation(), Sound.ENTITY_ENDER_DRAGON_DEATH, vol(1.2f), 0.8f);
        }
        Bukkit.broadcastMessage(ChatColor.DARK_PURPLE + "🌑 DRAGON'S DOMAIN HAS COLLAPSED");
        Bukkit.broadcastMessage(ChatColor.GRAY + "All players have been released from the Domain.");

        // Targets are collected first and removed afterward, so the map is not changed while its
        // entries are iterated.
        List<UUID> list = new ArrayList<>();
        for (Map.Entry<UUID, UUID> e : playerToHolder.entrySet())
            if (e.getValue().equals(id)) list.add(e.getKey());

        for (UUID uid : list) {
            Player p = Bukkit.getPlayer(uid);
            Location loc = playerOrigin.get(uid);
            // onQuit has already put back targets that left; any still offline are only dropped
            // from the maps.
            if (p != null && loc != null) {
                p.teleport(loc);
                p.sendMessage(ChatColor.GRAY + "You escaped the Dragon's Domain.");
                // Restore gamemode to what it was before
                GameMode gm = oldGamemodes.getOrDefault(uid, GameMode.SURVIVAL);
                p.setGameMode(gm);
                p.removePotionEffect(PotionEffectType.DARKNESS);
                p.removePotionEffect(PotionEffectType.SLOWNESS);
                p.removePotionEffect(PotionEffectType.MINING_FATIGUE);
                // Wither is cleared as well, though capture does not apply it.
                p.removePotionEffect(PotionEffectType.WITHER);
                
                p.playSound(loc, Sound.ENTITY_ENDERMAN_TELEPORT, vol(1.0f), 1.0f);
            }
            playerOrigin.remove(uid);
            playerToHolder.remove(uid);
            oldGamemodes.remove(uid);
        }

        Location origin = holderOrigin.get(id);
        if (caster != null && origin != null) caster.teleport(origin);

        // Cancelling here is harmless after the task's own cancel and stops the task when end is
        // reached from onQuit or cancelAll.
        cleanup(id);
    }

    /**
     * Bukkit.getPlayer returns null for an offline player, which end handles by skipping the
     * caster steps.
     */
    private void forceEnd(UUID id) {
        // Release the locked players even when the caster is offline
        end(id, Bukkit.getPlayer(id));
    }

    /**
     * A player who leaves is put back while still online, so the server saves the return point
     * and game mode and not the domain's: a caster's domain ends, a locked target is released.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        UUID uid = p.getUniqueId();
        // A caster's domain ends first; a caster that is also held by another domain is then
        // released below.
        if (active.contains(uid)) end(uid, p);
        if (playerToHolder.remove(uid) != null) {
            p.teleport(playerOrigin.remove(uid));
            p.setGameMode(oldGamemodes.remove(uid));
        }
    }

    /**
     * Cooldowns are left in place, so a cleared domain still counts against the caster.
     */
    private void cleanup(UUID id) {
        active.remove(id);
        holderOrigin.remove(id);
        BukkitTask t = tasks.remove(id);
        if (t != null) t.cancel();
    }

    public void cancelAll() {
        // Iterates a copy because end calls cleanup, which removes from active during the loop.
        for (UUID id : new HashSet<>(active)) forceEnd(id);
        // Any task left after the forced ends is stopped, and every map is emptied so no state
        // survives a disable.
        for (BukkitTask t : tasks.values()) if (t != null) t.cancel();
        tasks.clear();
        playerOrigin.clear();
        playerToHolder.clear();
        holderOrigin.clear();
        oldGamemodes.clear();
        active.clear();
    }
}
