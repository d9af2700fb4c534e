/*
 * Implements a timed area ability around a player. activate stamps the cooldown, announces the
 * cast and fires one pulse at the cast position. It then schedules six more pulses that follow the
 * caster, and a 140-tick particle spiral. Each pulse pulls nearby players and living mobs toward
 * its centre, damages them through TotemUtils, applies Wither, and schedules particle rings that
 * expand one block per tick. Cooldown times and spiral tasks are keyed by player UUID in
 * unsynchronized HashMaps, which the scheduled tasks also touch on the server thread.
 */
package TeldaRix.dragonAbilities.abilities;

import TeldaRix.dragonAbilities.DragonAbilities;
import TeldaRix.dragonAbilities.util.TotemUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class VoidPulse {

    private final DragonAbilities plugin;
    /**
     * Last activation time in epoch milliseconds per player. Entries are never removed; they
     * simply stop mattering once older than the configured cooldown.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Holds at most one running spiral per player. A new cast replaces the entry, and the task
     * removes its own entry when it ends.
     */
    private final Map<UUID, BukkitTask> spiralTasks = new HashMap<>();

    public VoidPulse(DragonAbilities plugin) {
        this.plugin = plugin;
    }

    /**
     * Config is read on every call, so a reload applies at the next use. Damage for scheduled
     * pulses is read when each pulse fires, not at cast time.
     */
    private int getCooldownSeconds() { return plugin.getConfig().getInt("void-pulse.cooldown", 35); }
    private int getPulseRadius() { return plugin.getConfig().getInt("void-pulse.radius", 8); }
    private double getFirstDamage() { return plugin.getConfig().getDouble("void-pulse.first-pulse-damage", 6.0); }
    private double getSecondDamage() { return plugin.getConfig().getDouble("void-pulse.second-pulse-damage", 4.0); }
    private double getRepeatDamage() { return plugin.getConfig().getDouble("void-pulse.repeat-pulse-damage", 2.0); }
    private int getWitherDuration() { return plugin.getConfig().getInt("void-pulse.wither-duration-seconds", 5); }
    /**
     * Scales a base volume by the global factor, e.g. 3.0 × 0.55 = 1.65.
     */
    private float vol(float base) {
        return (float)(base * plugin.getConfig().getDouble("master-sound-volume", 0.55));
    }

    public boolean isOnCooldown(Player p) {
        Long cd = cooldowns.get(p.getUniqueId());
        return cd != null && (System.currentTimeMillis() - cd) < getCooldownSeconds() * 1000L;
    }

    public long getRemainingCooldown(Player p) {
        Long cd = cooldowns.get(p.getUniqueId());
        if (cd == null) return 0;
        // Integer division truncates, e.g. 22,300 ms elapsed with a 35 s cooldown leaves 12,700
        // ms, reported as 12. Math.max clamps expired cooldowns to 0.
        return Math.max(0, (getCooldownSeconds() * 1000L - (System.currentTimeMillis() - cd)) / 1000);
    }

    public void activate(Player caster) {
        UUID id = caster.getUniqueId();
        World world = caster.getWorld();
        // The first pulse is centred on this snapshot of the cast spot, while later pulses re-read
        // the caster's current location.
        Location loc = caster.getLocation().clone();
        // No cooldown check is made here; the timestamp is overwritten unconditionally.
        cooldowns.put(id, System.currentTimeMillis());

        Bukkit.broadcastMessage(ChatColor.DARK_PURPLE.toString() + ChatColor.BOLD +
                "\ud83d\udca5 DRAGON EGG ABILITY 3: " + ChatColor.LIGHT_PURPLE + ChatColor.BOLD +
                "\"VOID PULSE\" " + ChatColor.WHITE + ChatColor.BOLD + "(Dragon Energy Burst) " +
                ChatColor.DARK_PURPLE + "\ud83d\udca5");
        caster.sendMessage(ChatColor.LIGHT_PURPLE.toString() + ChatColor.BOLD + "\u25b6 VOID PULSE! Dragon energy erupts from your core!");

        // Pre-roar
        try { world.playSound(loc, Sound.ENTITY_ENDER_DRAGON_GROWL, vol(3.0f), 0.5f); } catch (Exception ignored) {}
        try { world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, vol(2.0f), 0.4f); } catch (Exception ignored) {}
        try { world.playSound(loc, Sound.BLOCK_PORTAL_AMBIENT, vol(2.0f), 0.2f); } catch (Exception ignored) {}

        // First pulse (at start position)
        doPulse(caster, loc.clone(), getFirstDamage());

        // Second pulse (after 1 second, at current position)
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // If the caster logged off, the pulse is skipped, but any pulses still scheduled will
            // each check this again.
            if (!caster.isOnline()) return;
            doPulse(caster, caster.getLocation().clone(), getSecondDamage());
        }, 20L);

        // Repeat pulses (5 total, every 1 second, starting 2 seconds in)
        for (int i = 0; i < 5; i++) {
            // i=0 gives 40 ticks (2 s) and i=4 gives 120 ticks (6 s). With the pulses at 0 and 20
            // ticks, that makes seven pulses within the spiral's 140 ticks.
            long delay = 40L + (i * 20L);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!caster.isOnline()) return;
                doPulse(caster, caster.getLocation().clone(), getRepeatDamage());
            }, delay);
        }

        // Purple particle spiral that persists for 7 seconds (140 ticks)
        startSpiral(caster, 140L);
    }

    private void doPulse(Player caster, Location origin, double damage) {
        World world = origin.getWorld();
        double cx = origin.getX(), cy = origin.getY(), cz = origin.getZ();
        int radius = getPulseRadius();
        // Squared distances avoid sqrt. With radius 8 the limit is 64, so an offset of (4,4,4) =
        // 48 is hit and (5,5,5) = 75 is not.
        double radSq = (double) radius * radius;
        // Seconds to ticks at 20 per second, e.g. 5 → 100.
        int witherTick = getWitherDuration() * 20;

        // ---- Target players ----
        for (Player target : world.getPlayers()) {
            // The caster is never pulled, damaged or withered by their own pulse.
            if (target.equals(caster)) continue;
            Location tl = target.getLocation();
            double dx = tl.getX() - cx, dy = tl.getY() - cy, dz = tl.getZ() - cz;
            if (dx * dx + dy * dy + dz * dz > radSq) continue;

            try {
                // The direction toward the centre is flat, with a fixed 0.35 lift, then scaled to
                // speed 1.3. A target 4 blocks east gets about (-1.295, 0.113, 0). A target
                // exactly at the centre gets (0, 1.3, 0).
                Vector pull = new Vector(cx - tl.getX(), 0.35, cz - tl.getZ());
                if (pull.length() > 0.01) pull.normalize().multiply(1.3);
                target.setVelocity(pull);
            } catch (Exception ignored) {}

            // Each effect has its own try, so a failed knockback still lets damage and Wither
            // apply.
            try { TotemUtils.applyAbilityDamage(target, damage); } catch (Exception e) { plugin.getLogger().warning("[VoidPulse] Player damage: " + e.getMessage()); }

            // Amplifier 0 means Wither I. The three false flags make it non-ambient, with no
            // particles and no icon.
            try { target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, witherTick, 0, false, false, false)); }
            catch (Exception ignored) {}
        }

        // ---- Target mobs ----
        try {
            // getNearbyEntities returns a box with half-size radius; the squared-distance test
            // below trims its corners to a sphere. Players are skipped because the loop above
            // already handled them.
            for (Entity e : world.getNearbyEntities(origin, radius, radius, radius)) {
                if (e instanceof Player) continue;
                // isValid excludes dead or removed entities that may still appear in the box.
                if (!(e instanceof LivingEntity le) || !le.isValid()) continue;
                Location el = le.getLocation();
                double dx = el.getX() - cx, dy = el.getY() - cy, dz = el.getZ() - cz;
                if (dx * dx + dy * dy + dz * dz > radSq) continue;

                try {
                    Vector pull = new Vector(cx - el.getX(), 0.35, cz - el.getZ());
                    if (pull.length() > 0.01) pull.normalize().multiply(1.3);
                    le.setVelocity(pull);
                } catch (Exception ignored) {}

                try { TotemUtils.applyAbilityDamage(le, damage); } catch (Exception ex) { plugin.getLogger().warning("[VoidPulse] Mob damage: " + ex.getMessage()); }

                try { le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, witherTick, 0, false, false, false)); }
                catch (Exception ignored) {}
            }
        } catch (Exception ex) { plugin.getLogger().warning("[VoidPulse] Mob loop: " + ex.getMessage()); }

        // Sounds
        try { world.playSound(origin, Sound.ENTITY_ENDER_DRAGON_GROWL, vol(1.8f), 0.75f); } catch (Exception ignored) {}
        try { world.playSound(origin, Sound.ENTITY_GENERIC_EXPLODE, vol(1.4f), 0.65f); } catch (Exception ignored) {}
        try { world.playSound(origin, Sound.BLOCK_PORTAL_AMBIENT, vol(1.5f), 0.25f); } catch (Exception ignored) {}

        // ---- Initial burst - purple/magic particles ONLY ----
        // Dragon breath = purple dust, portal = purple swirl
        try { world.spawnParticle(Particle.DRAGON_BREATH, cx, cy + 1.2, cz, 120, 0.8, 0.8, 0.8, 0.06); } catch (Exception ignored) {}
        try { world.spawnParticle(Particle.PORTAL, cx, cy + 0.5, cz, 120, 0.5, 0.5, 0.5, 0.0); } catch (Exception ignored) {}
        try { world.spawnParticle(Particle.DRAGON_BREATH, cx, cy + 2.5, cz, 60, 0.4, 0.4, 0.4, 0.04); } catch (Exception ignored) {}
        try { world.spawnParticle(Particle.PORTAL, cx, cy + 2.5, cz, 60, 0.3, 0.3, 0.3, 0.0); } catch (Exception ignored) {}

        // ---- Expanding ring waves (purple only) ----
        for (int r = 1; r <= radius; r++) {
            final int ri = r;
            // The lambda captures only the world and centre coordinates, so rings finish even if
            // the caster leaves.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try { spawnRing(world, cx, cy + 0.15, cz, ri, Particle.DRAGON_BREATH, 10); } catch (Exception ignored) {}
                try { spawnRing(world, cx, cy + 0.15, cz, ri, Particle.PORTAL, 14); } catch (Exception ignored) {}
                try { spawnRing(world, cx, cy + 0.7, cz, ri, Particle.DRAGON_BREATH, 6); } catch (Exception ignored) {}
                if (ri == radius) {
                    try { spawnRing(world, cx, cy + 0.6, cz, ri, Particle.DRAGON_BREATH, 12); } catch (Exception ignored) {}
                    try { world.playSound(new Location(world, cx, cy, cz), Sound.ENTITY_ENDER_DRAGON_GROWL, vol(1.0f), 1.1f); } catch (Exception ignored) {}
                }
            }, ri);
        }
    }

    private void startSpiral(Player caster, long durationTicks) {
        UUID id = caster.getUniqueId();
        // A recast cancels the running spiral, so the 140-tick count restarts from zero.
        BukkitTask old = spiralTasks.remove(id);
        if (old != null) try { old.cancel(); } catch (Exception ignored) {}

        BukkitTask task = new BukkitRunnable() {
            int tick = 0;
            @Override
            public void run() {
                tick++;
                // tick is incremented first, so ticks 1 to durationTicks draw, and the next run
                // cancels.
                if (tick > durationTicks) { cancel(); spiralTasks.remove(id); return; }

                // The player is looked up by UUID each tick, so the spiral follows them and stops
                // if they go offline.
                Player p = Bukkit.getPlayer(id);
                if (p == null || !p.isOnline()) { cancel(); spiralTasks.remove(id); return; }

                try {
                    Location loc = p.getLocation();
                    World w = loc.getWorld();
                    double px = loc.getX(), py = loc.getY(), pz = loc.getZ();
                    // 18 degrees per tick gives one full turn every 20 ticks, i.e. each second.
                    double a = (tick * 18.0) * Math.PI / 180.0;

                    // Four arms sit 90° apart. Each samples heights 0 to 2.8 in 0.35 steps (nine
                    // points). The radius widens from 0.5 to 1.34 and twists 0.5 rad per block of
                    // height, giving 36 points per tick.
                    for (int arm = 0; arm < 4; arm++) {
                        double baseA = a + arm * (Math.PI / 2.0);
                        for (double h = 0.0; h <= 3.0; h += 0.35) {
                            double r = 0.5 + h * 0.3;
                            double pa = baseA + h * 0.5;
                            double spx = px + Math.cos(pa) * r;
                            double spz = pz + Math.sin(pa) * r;

                            // Purple/magic particles ONLY - dragon breath + portal
                            try { w.spawnParticle(Particle.DRAGON_BREATH, spx, py + h, spz, 2, 0.05, 0.05, 0.05, 0.01); } catch (Exception ignored) {}
                            try { w.spawnParticle(Particle.PORTAL, spx, py + h, spz, 1, 0.0, 0.0, 0.0, 0.0); } catch (Exception ignored) {}
                        }
                    }

                    // Plays at ticks 40, 80 and 120, and only to the caster.
                    if (tick % 40 == 0) {
                        try { p.playSound(p.getLocation(), Sound.BLOCK_PORTAL_AMBIENT, vol(0.6f), 0.3f); } catch (Exception ignored) {}
                    }
                } catch (Exception ex) {
                    plugin.getLogger().warning("[VoidPulse/spiral] " + ex.getMessage());
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        spiralTasks.put(id, task);
    }

    private void spawnRing(World w, double cx, double cy, double cz, int radius, Particle particle, int count) {
        // Spaces points about 14 per block of radius with a floor of 30, e.g. radius 8 → 112
        // points and radius 2 → 30.
        int pts = Math.max(30, radius * 14);
        for (int i = 0; i < pts; i++) {
            double a = 2 * Math.PI * i / pts;
            w.spawnParticle(particle, cx + Math.cos(a) * radius, cy, cz + Math.sin(a) * radius,
                    count, 0.1, 0.1, 0.1, 0.02);
        }
    }

    public void cancelAll() {
        // Only spiral tasks are tracked. Pulse and ring tasks are scheduled with runTaskLater and
        // not held in any field.
        for (BukkitTask t : spiralTasks.values()) try { t.cancel(); } catch (Exception ignored) {}
        spiralTasks.clear();
    }
}
