/*
 * Implements a timed time-stop ability for each caster. activate records a cooldown and freezes
 * every other entity within a configurable radius: projectiles lose their velocity, and living
 * entities get maximum slowness, with mining fatigue added for players, and are pinned to a saved
 * position. It then starts two tasks. A per-tick task keeps zeroing velocities and teleporting
 * drifted entities back while drawing particles, and a delayed task calls endTimeStop once the
 * duration runs out. endTimeStop cancels both tasks, strips the effects, restores saved projectile
 * velocities and clears the caster's state, while executeBlink spends one charge per teleport
 * along the look ray until then.
 */
package TeldaRix.dragonAbilities.abilities;

import TeldaRix.dragonAbilities.DragonAbilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.bukkit.entity.Projectile;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class TimeFracture {

    private final DragonAbilities plugin;

    /**
     * Epoch milliseconds of each caster's last activation; entries are never removed, so cooldown
     * checks keep working after a stop ends.
     */
    private final Map<UUID, Long>           cooldowns           = new HashMap<>();
    private final Map<UUID, BukkitTask>     activeTimerTasks    = new HashMap<>();
    private final Map<UUID, BukkitTask>     activeParticleTasks = new HashMap<>();
    /**
     * Per-caster lists of what activate froze; the particle task reads them every tick and
     * endTimeStop removes them.
     */
    private final Map<UUID, List<Entity>>   frozenEntities      = new HashMap<>();
    private final Map<UUID, List<Entity>>   frozenProjectiles   = new HashMap<>();
    /**
     * Keyed by the frozen entity's UUID, not the caster's, so this map and projectileVelocities
     * are shared by all active casters.
     */
    private final Map<UUID, Location>       frozenPositions     = new HashMap<>();
    private final Map<UUID, Vector>         projectileVelocities= new HashMap<>();
    private final Map<UUID, Integer>        blinkUses           = new HashMap<>();
    /**
     * Membership here gates everything: endTimeStop returns early without it, the particle task
     * cancels itself once it is gone, and executeBlink refuses to run.
     */
    private final Set<UUID>                 activeTimeStops     = new HashSet<>();

    public TimeFracture(DragonAbilities plugin) {
        this.plugin = plugin;
    }

    /**
     * Config is read on every call, so a reloaded value applies from the next use; the second
     * argument is the default when the key is absent.
     */
    public int getCooldownSeconds()  { return plugin.getConfig().getInt("time-fracture.cooldown", 90); }
    public int getDurationSeconds()  { return plugin.getConfig().getInt("time-fracture.duration", 10); }
    public int getBlinkMaxUses()     { return plugin.getConfig().getInt("time-fracture.blink-uses", 3); }
    public int getBlinkMaxDistance() { return plugin.getConfig().getInt("time-fracture.blink-max-distance", 40); }
    public int getFreezeRadius()     { return plugin.getConfig().getInt("time-fracture.freeze-radius", 30); }

    /** Applies master volume multiplier to a base volume. */
    private float vol(float base) {
        // Scales by the configured master volume, e.g. base 2.0 with the default 0.55 gives 1.1.
        return (float)(base * plugin.getConfig().getDouble("master-sound-volume", 0.55));
    }

    public boolean isOnCooldown(Player p) {
        if (!cooldowns.containsKey(p.getUniqueId())) return false;
        // The cooldown seconds are widened to long before multiplying, so large configured values
        // cannot overflow int; the default 90 gives 90000 ms.
        return System.currentTimeMillis() - cooldowns.get(p.getUniqueId()) < getCooldownSeconds() * 1000L;
    }

    public long getRemainingCooldown(Player p) {
        if (!cooldowns.containsKey(p.getUniqueId())) return 0;
        // Integer division truncates to whole seconds: with 90000 ms of cooldown and 45500 ms
        // elapsed, 44500 / 1000 gives 44; once elapsed passes the cooldown, the max clamps the
        // result to 0.
        return Math.max(0, (getCooldownSeconds() * 1000L -
                (System.currentTimeMillis() - cooldowns.get(p.getUniqueId()))) / 1000L);
    }

    public boolean isInTimeStop(UUID uuid) { return activeTimeStops.contains(uuid); }
    public int getBlinkUses(UUID uuid)     { return blinkUses.getOrDefault(uuid, 0); }

    // ─── ACTIVATION ──────────────────────────────────────────────────────────

    public void activate(Player caster) {
        // activate overwrites any earlier cooldown and charge count for this caster
        // unconditionally.
        UUID id = caster.getUniqueId();
        // The cooldown clock starts at activation, not at the end, so with defaults of 90 s
        // cooldown and 10 s duration the ability is usable again 80 s after time resumes.
        cooldowns.put(id, System.currentTimeMillis());
        activeTimeStops.add(id);
        blinkUses.put(id, getBlinkMaxUses());

        Bukkit.broadcastMessage(ChatColor.DARK_PURPLE + "" + ChatColor.BOLD +
                "⚡ DRAGON EGG ABILITY 1: " + ChatColor.LIGHT_PURPLE + ChatColor.BOLD + "\"TIME FRACTURE\" " +
                ChatColor.WHITE + ChatColor.BOLD + "(Ultimate Time Stop) " +
                ChatColor.DARK_PURPLE + "⚡");

        caster.sendMessage(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD +
                "▶ Time Fracture! You move freely. Blink charges: " + getBlinkMaxUses());

        List<Entity> frozen      = new ArrayList<>();
        List<Entity> frozenProjs = new ArrayList<>();
        Location center          = caster.getLocation();
        int radius               = getFreezeRadius();

        // Every entity in the world is scanned and filtered by squared distance to skip a square
        // root, e.g. radius 30 compares against 900. Entities that are neither projectiles nor
        // living, such as dropped items, are left untouched.
        for (Entity e : caster.getWorld().getEntities()) {
            if (e.equals(caster)) continue;
            if (e.getLocation().distanceSquared(center) > (double) radius * radius) continue;

            if (e instanceof Projectile) {
                // The velocity is cloned before it is zeroed, so the saved vector keeps the
                // original motion for endTimeStop to restore.
                projectileVelocities.put(e.getUniqueId(), e.getVelocity().clone());
                e.setVelocity(new Vector(0, 0, 0));
                frozenProjs.add(e);
            } else if (e instanceof Player t) {
                frozenPositions.put(t.getUniqueId(), t.getLocation().clone());
                // The duration in ticks plus 40 outlasts the end timer by two seconds, e.g. 10 s
                // gives 240 ticks; amplifier 127 is the highest byte level, and the three false
                // flags hide the ambient glow, particles and icon.
                t.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,       getDurationSeconds() * 20 + 40, 127, false, false, false));
                t.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, getDurationSeconds() * 20 + 40, 127, false, false, false));
                frozen.add(e);
            } else if (e instanceof LivingEntity le) {
                frozenPositions.put(e.getUniqueId(), e.getLocation().clone());
                le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, getDurationSeconds() * 20 + 40, 127, false, false, false));
                frozen.add(e);
            }
        }

        frozenEntities.put(id, frozen);
        frozenProjectiles.put(id, frozenProjs);

        playActivationEffects(caster);

        // Runs every tick after a 5-tick delay; the tick counter drives every rotating pattern and
        // the once-per-second timings below.
        BukkitTask particleTask = new BukkitRunnable() {
            int tick = 0;
            public void run() {
                // The task ends itself when the stop has ended or the caster is offline, without
                // waiting for an external cancel.
                if (!activeTimeStops.contains(id)) { cancel(); return; }
                Player p = Bukkit.getPlayer(id);
                if (p == null) { cancel(); return; }

                // Each loop iterates over a copy, so changes to the stored list during a tick
                // cannot break iteration; invalid entities are skipped but stay in the list.
                for (Entity proj : new ArrayList<>(frozenProjectiles.getOrDefault(id, Collections.emptyList()))) {
                    if (!proj.isValid()) continue;
                    proj.setVelocity(new Vector(0, 0, 0));
                    proj.getWorld().spawnParticle(Particle.DRIPPING_WATER, proj.getLocation(), 3, 0.1, 0.1, 0.1, 0);
                }

                for (Entity ent : new ArrayList<>(frozenEntities.getOrDefault(id, Collections.emptyList()))) {
                    if (!ent.isValid()) continue;
                    ent.setVelocity(new Vector(0, 0, 0));
                    Location saved = frozenPositions.get(ent.getUniqueId());
                    // 0.01 squared is a drift of 0.1 blocks; anything under that is tolerated to
                    // avoid teleporting every tick.
                    if (saved != null && ent.getLocation().distanceSquared(saved) > 0.01)
                        ent.teleport(saved);

                    // Cloned before add, because Location.add mutates in place and would otherwise
                    // shift the saved freeze position upward each tick.
                    Location base = (saved != null ? saved : ent.getLocation()).clone().add(0, 1.0, 0);
                    for (int i = 0; i < 10; i++) {
                        // Ten points 36° apart form a ring of radius 0.7 that rotates 15° per
                        // tick, a full turn every 24 ticks.
                        double a = (tick * 15.0 + i * 36.0) * Math.PI / 180.0;
                        base.getWorld().spawnParticle(Particle.PORTAL, base.getX() + Math.cos(a) * 0.7, base.getY(), base.getZ() + Math.sin(a) * 0.7, 1, 0, 0, 0, 0);
                    }
                    base.getWorld().spawnParticle(Particle.DRAGON_BREATH, base, 5, 0.3, 0.3, 0.3, 0.02);
                    if (tick % 3 == 0) base.getWorld().spawnParticle(Particle.END_ROD, base, 2, 0.4, 0.4, 0.4, 0.01);
                }

                // tick % 20 fires once per second, and tick % 40 every two seconds, both starting
                // on the first run.
                if (tick % 20 == 0)
                    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, vol(1.0f), 2.0f);
                if (tick % 40 == 0) {
                    spawnRing(p.getLocation(), 8, Particle.WITCH, 3);
                    spawnRing(p.getLocation(), 5, Particle.DRAGON_BREATH, 4);
                }

                Location loc = p.getLocation();
                spawnCrackEffect(loc);
                // Three particles 120° apart circle the caster at radius 1.2, advancing 7° per
                // tick.
                double a = tick * 7.0 * Math.PI / 180.0;
                for (int i = 0; i < 3; i++) {
                    double ia = a + i * (2 * Math.PI / 3);
                    p.getWorld().spawnParticle(Particle.PORTAL, loc.getX() + Math.cos(ia) * 1.2, loc.getY() + 1.0, loc.getZ() + Math.sin(ia) * 1.2, 1, 0, 0, 0, 0);
                }
                tick++;
            }
        }.runTaskTimer(plugin, 5L, 1L);

        activeParticleTasks.put(id, particleTask);

        // The end timer fires after duration × 20 ticks, e.g. 200 for 10 s; because the particle
        // task starts 5 ticks late, it runs about 195 times.
        activeTimerTasks.put(id, new BukkitRunnable() {
            public void run() { endTimeStop(id); }
        }.runTaskLater(plugin, getDurationSeconds() * 20L));
    }

    public void endTimeStop(UUID id) {
        // Guard makes the method idempotent, since the timer, cancelAll or any outside caller may
        // reach it, and repeat calls must not repeat effects or messages.
        if (!activeTimeStops.contains(id)) return;
        activeTimeStops.remove(id);
        Player caster = Bukkit.getPlayer(id);

        BukkitTask particleTask = activeParticleTasks.remove(id);
        if (particleTask != null) particleTask.cancel();
        // When the timer itself triggered this call, cancelling its already-running one-shot task
        // has no further effect.
        BukkitTask timerTask = activeTimerTasks.remove(id);
        if (timerTask != null) timerTask.cancel();

        List<Entity> frozen = frozenEntities.remove(id);
        if (frozen != null) for (Entity ent : frozen) {
            // The saved position is dropped for every frozen entity, including invalid ones, so
            // the shared map does not keep stale keys.
            frozenPositions.remove(ent.getUniqueId());
            if (!ent.isValid() || !(ent instanceof LivingEntity le)) continue;
            le.removePotionEffect(PotionEffectType.SLOWNESS);
            le.removePotionEffect(PotionEffectType.MINING_FATIGUE);
        }

        List<Entity> projs = frozenProjectiles.remove(id);
        // Only projectiles still valid get their pre-freeze velocity back; each saved vector is
        // removed as it is applied.
        if (projs != null) for (Entity proj : projs) {
            if (!proj.isValid()) continue;
            Vector saved = projectileVelocities.remove(proj.getUniqueId());
            if (saved != null) proj.setVelocity(saved);
        }

        blinkUses.remove(id);

        // If the caster went offline, state is still cleared, but no end effects or messages are
        // sent.
        if (caster != null) {
            playEndEffects(caster);
            caster.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "✖ Time Fracture ended! Reality resumes.");
            Bukkit.broadcastMessage(ChatColor.DARK_PURPLE + "" + ChatColor.BOLD +
                    "💥 TIME RESUMES! " + ChatColor.GRAY + "Reality shatters back into motion!");
        }
    }

    // ─── BLINK ────────────────────────────────────────────────────────────────

    public void executeBlink(Player caster) {
        UUID id = caster.getUniqueId();
        // Silently does nothing outside an active stop; an empty charge count gets an explicit
        // message instead.
        if (!activeTimeStops.contains(id)) return;

        int uses = blinkUses.getOrDefault(id, 0);
        if (uses <= 0) {
            caster.sendMessage(ChatColor.RED + "✖ No blink charges remaining!");
            return;
        }

        Location target = getBlinkTarget(caster);
        World world     = caster.getWorld();
        Location from   = caster.getLocation().clone();

        // The trail is drawn only if the target is more than 0.1 blocks away, with a point every
        // 0.4 blocks, e.g. 100 points for a 40-block blink.
        Vector dir = target.toVector().subtract(from.toVector());
        double dist = dir.length();
        if (dist > 0.1) {
            dir.normalize();
            for (double d = 0; d < dist; d += 0.4) {
                Location pt = from.clone().add(dir.clone().multiply(d));
                world.spawnParticle(Particle.PORTAL,       pt, 8, 0.15, 0.15, 0.15, 0.08);
                world.spawnParticle(Particle.DRAGON_BREATH, pt, 5, 0.15, 0.15, 0.15, 0.02);
                world.spawnParticle(Particle.END_ROD,      pt, 3, 0.1,  0.1,  0.1,  0.01);
            }
        }

        world.spawnParticle(Particle.EXPLOSION,     from.clone().add(0, 1, 0), 2,  0.3, 0.3, 0.3, 0);
        world.spawnParticle(Particle.PORTAL,        from.clone().add(0, 1, 0), 80, 0.5, 0.5, 0.5, 0.3);
        world.playSound(from, Sound.ENTITY_ENDERMAN_TELEPORT, vol(1.5f), 0.5f);

        // The departure effects are placed at the cloned origin before the teleport, and the
        // arrival effects at the caster's new location after it.
        caster.teleport(target);

        Location arr = caster.getLocation().clone().add(0, 1, 0);
        world.spawnParticle(Particle.PORTAL,       arr, 120, 0.8, 0.8, 0.8, 0.4);
        world.spawnParticle(Particle.DRAGON_BREATH, arr, 60,  1,   1,   1,   0.05);
        world.spawnParticle(Particle.EXPLOSION,     arr, 3,   0.5, 0.5, 0.5, 0);
        world.spawnParticle(Particle.END_ROD,       arr, 30,  0.6, 0.6, 0.6, 0.02);
        world.playSound(arr, Sound.ENTITY_ENDERMAN_TELEPORT, vol(1.5f), 0.7f);
        world.playSound(arr, Sound.BLOCK_PORTAL_TRAVEL,      vol(0.5f), 2.0f);

        // A charge is spent even when getBlinkTarget found no free spot and returned the caster's
        // own position.
        int rem = uses - 1;
        blinkUses.put(id, rem);
        caster.sendMessage(ChatColor.LIGHT_PURPLE + "⚡ Blink! " +
                ChatColor.GRAY + "Charges remaining: " + ChatColor.YELLOW + rem);
    }

    /**
     * Marches along the look ray in 0.5-block steps up to the max distance (80 steps at 40) and
     * stops at the first solid block at eye level. It keeps the last step whose foot and head
     * blocks are both non-solid, with the caster's yaw and pitch, or returns the current location
     * if none qualifies. The feet sit 1.62 below the eye sample, e.g. an eye Y of 65.62 gives feet
     * at 64.0, checked against the blocks at Y 64 and 65.
     */
    private Location getBlinkTarget(Player caster) {
        int maxDist = getBlinkMaxDistance();
        Location eye = caster.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        Location lastSafe = caster.getLocation().clone();

        for (double d = 0.5; d <= maxDist; d += 0.5) {
            Location eyePos = eye.clone().add(dir.clone().multiply(d));
            if (eyePos.getBlock().getType().isSolid()) break;

            double feetY   = eyePos.getY() - 1.62;
            Location feet      = eyePos.clone(); feet.setY(feetY);
            Location footBlock = feet.clone();   footBlock.setY(Math.floor(feetY));
            Location headBlock = footBlock.clone().add(0, 1, 0);

            if (!footBlock.getBlock().getType().isSolid() && !headBlock.getBlock().getType().isSolid()) {
                lastSafe = feet.clone();
                lastSafe.setYaw(caster.getLocation().getYaw());
                lastSafe.setPitch(caster.getLocation().getPitch());
            }
        }
        return lastSafe;
    }

    // ─── EFFECTS ──────────────────────────────────────────────────────────────

    private void playActivationEffects(Player caster) {
        // loc is captured once, so the delayed waves and crack effects stay at the activation
        // point even as the caster moves.
        World w = caster.getWorld();
        Location loc = caster.getLocation();

        w.playSound(loc, Sound.ENTITY_WITHER_SPAWN,           vol(2.0f), 0.3f);
        w.playSound(loc, Sound.BLOCK_BEACON_ACTIVATE,         vol(2.0f), 0.4f);
        w.playSound(loc, Sound.ENTITY_ENDER_DRAGON_GROWL,     vol(2.0f), 0.5f);

        // Five waves, 4 ticks apart, expand with radius 3, 7, 11, 15 and 19. Each wave also raises
        // 16 particle columns from Y+0 to Y+4.8 in 0.3 steps, and its glass sound rises in pitch
        // by 0.1 per wave.
        for (int ring = 0; ring < 5; ring++) {
            final int r = ring;
            new BukkitRunnable() {
                public void run() {
                    int radius = 3 + r * 4;
                    spawnRing(loc, radius, Particle.PORTAL, 5);
                    spawnRing(loc, (int)(radius * 0.8), Particle.DRAGON_BREATH, 4);
                    spawnRing(loc, (int)(radius * 0.6), Particle.WITCH, 3);
                    for (int i = 0; i < 16; i++) {
                        double a = i * (Math.PI * 2 / 16);
                        double px = loc.getX() + Math.cos(a) * radius;
                        double pz = loc.getZ() + Math.sin(a) * radius;
                        for (double y = 0; y < 5; y += 0.3) {
                            w.spawnParticle(Particle.PORTAL,       px, loc.getY() + y, pz, 3, 0, 0, 0, 0);
                            w.spawnParticle(Particle.DRAGON_BREATH, px, loc.getY() + y, pz, 2, 0, 0, 0, 0.01);
                        }
                    }
                    w.playSound(loc, Sound.BLOCK_GLASS_BREAK, vol(1.5f), 0.3f + r * 0.1f);
                }
            }.runTaskLater(plugin, ring * 4L);
        }

        new BukkitRunnable() {
            int s = 0;
            // The post-increment test lets s = 0 through 30 draw, so cracks show for 31 ticks, and
            // the task cancels on its 32nd run.
            public void run() { if (s++ > 30) { cancel(); return; } spawnCrackEffect(loc); }
        }.runTaskTimer(plugin, 0L, 1L);

        // Scatters particles at random angles, distances up to 15 or 20 blocks and heights of ±3
        // or ±4 around the caster's chest.
        for (int i = 0; i < 200; i++) {
            double a = Math.random() * Math.PI * 2;
            double dist = Math.random() * 15;
            double h = (Math.random() - 0.5) * 6;
            w.spawnParticle(Particle.END_ROD, loc.getX() + Math.cos(a) * dist, loc.getY() + 1 + h, loc.getZ() + Math.sin(a) * dist, 1, 0, 0, 0, 0.02);
        }
        for (int i = 0; i < 300; i++) {
            double a = Math.random() * Math.PI * 2;
            double dist = Math.random() * 20;
            double h = (Math.random() - 0.5) * 8;
            w.spawnParticle(Particle.PORTAL, loc.getX() + Math.cos(a) * dist, loc.getY() + 1 + h, loc.getZ() + Math.sin(a) * dist, 1, 0, 0, 0, 0);
        }
    }

    private void playEndEffects(Player caster) {
        World w = caster.getWorld();
        Location loc = caster.getLocation();

        w.playSound(loc, Sound.BLOCK_GLASS_BREAK,            vol(3.0f), 0.3f);
        w.playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, vol(2.0f), 0.5f);
        w.playSound(loc, Sound.ENTITY_ENDER_DRAGON_DEATH,     vol(2.0f), 2.0f);

        // Eight waves, 3 ticks apart, expand with radius 2, 5, 8 and so on up to 23.
        for (int ring = 0; ring < 8; ring++) {
            final int r = ring;
            new BukkitRunnable() {
                public void run() {
                    int radius = 2 + r * 3;
                    spawnRing(loc, radius, Particle.EXPLOSION, 2);
                    spawnRing(loc, radius, Particle.DRAGON_BREATH, 5);
                    spawnRing(loc, (int)(radius * 0.7), Particle.WITCH, 4);
                }
            }.runTaskLater(plugin, ring * 3L);
        }

        for (int i = 0; i < 500; i++) {
            double a = Math.random() * Math.PI * 2;
            double pitch = (Math.random() - 0.5) * Math.PI;
            double speed = 0.3 + Math.random() * 0.5;
            // Random yaw and pitch with a speed of 0.3–0.8 are turned into x, y and z components,
            // passed as the offset arguments for an outward burst.
            w.spawnParticle(Particle.PORTAL, loc.getX(), loc.getY() + 1, loc.getZ(), 1,
                    Math.cos(a) * Math.cos(pitch) * speed, Math.sin(pitch) * speed, Math.sin(a) * Math.cos(pitch) * speed, 0.01);
        }
        for (int i = 0; i < 300; i++) {
            double a = Math.random() * Math.PI * 2;
            double dist = Math.random() * 12;
            w.spawnParticle(Particle.ENCHANTED_HIT,
                    loc.getX() + Math.cos(a) * dist, loc.getY() + 1 + (Math.random() - 0.5) * 4, loc.getZ() + Math.sin(a) * dist,
                    1, (Math.random() - 0.5) * 0.3, (Math.random() - 0.5) * 0.3, (Math.random() - 0.5) * 0.3, 0.1);
        }
    }

    private void spawnRing(Location center, int radius, Particle particle, int count) {
        World w = center.getWorld();
        // Point count grows with circumference at about three per block, e.g. radius 5 gives 47;
        // small rings are raised to 16, and radius 0 puts all 16 at the center.
        int points = Math.max(16, (int)(radius * Math.PI * 3));
        for (int i = 0; i < points; i++) {
            double a = ((double) i / points) * Math.PI * 2;
            w.spawnParticle(particle, center.getX() + Math.cos(a) * radius, center.getY() + 0.2, center.getZ() + Math.sin(a) * radius, count, 0.1, 0.1, 0.1, 0.01);
        }
    }

    /**
     * Draws a burst of 15 outward-moving hits and 8 witch particles scattered over a 3-block area
     * around chest height, once per call; the particle task calls it every tick.
     */
    private void spawnCrackEffect(Location loc) { 
        World w = loc.getWorld();
        for (int i = 0; i < 15; i++) {
            double a = Math.random() * Math.PI * 2;
            double speed = 0.1 + Math.random() * 0.3;
            w.spawnParticle(Particle.ENCHANTED_HIT,
                    loc.getX(), loc.getY() + 1 + Math.random() * 1.5, loc.getZ(),
                    1, Math.cos(a) * speed, (Math.random() - 0.3) * 0.2, Math.sin(a) * speed, 0.05);
        }
        for (int i = 0; i < 8; i++) {
            w.spawnParticle(Particle.WITCH,
                    loc.getX() + (Math.random() - 0.5) * 3, loc.getY() + 1 + Math.random() * 2, loc.getZ() + (Math.random() - 0.5) * 3,
                    1, 0, 0, 0, 0);
        }
    }

    public void cancelAll() {
        // Iterates over a copy because endTimeStop removes each id from activeTimeStops, which
        // would otherwise break iteration of the live set.
        for (UUID id : new HashSet<>(activeTimeStops)) endTimeStop(id);
    }
}
