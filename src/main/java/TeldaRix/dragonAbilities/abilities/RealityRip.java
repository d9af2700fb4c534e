/*
 * Runs a slashing ability: activate starts a repeating task that moves a blade point forward along
 * the caster's look direction. At each step it damages each living entity near the blade once per
 * cast, silences and slows player targets, and drops a RiftSegment. A second task, started by the
 * constructor and stopped by cancelAll, runs every tick. It discards expired segments, redraws the
 * rest, and every 20 ticks damages entities near any segment. Both tasks share the activeRifts
 * list, and cooldown and silence are per-UUID timestamp maps read through isOnCooldown,
 * getRemainingCooldown and isSilenced. Tuning values are read from the plugin config each time
 * they are used.
 */
package TeldaRix.dragonAbilities.abilities;

import TeldaRix.dragonAbilities.DragonAbilities;
import TeldaRix.dragonAbilities.util.TotemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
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

/**
 * ABILITY 2 — "REALITY RIP"
 *
 * A dimensional blade, 10 blocks wide, travels in a straight line from the caster
 * (25 blocks by default). Any living entity inside the blade's area takes true damage
 * (12 by default) and players are silenced (can't use pearls, wind charges, cobwebs).
 * Where the blade passes, a trail of rift segments persists (30 seconds by default),
 * damaging entities standing inside it every second (2 HP by default).
 *
 * Cooldown: configurable, 25 seconds by default.
 */
public class RealityRip {

    private final DragonAbilities plugin;
    /**
     * Maps a caster's UUID to the System.currentTimeMillis value at their last activate; both
     * cooldown queries measure elapsed time from it.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    // Active rift zones left behind by the blade
    private final List<RiftSegment> activeRifts = new ArrayList<>();
    /**
     * Maps a player's UUID to the epoch-millis moment their silence ends; a stale entry simply
     * reads as not silenced once that moment passes.
     */
    private final Map<UUID, Long> silencedUntil = new HashMap<>();
    /**
     * Handle kept so cancelAll can stop the per-tick rift loop.
     */
    private BukkitTask riftLoopTask;

    // Blade cross-section: width 10 blocks
    private static final double BLADE_HALF_WIDTH  = 5.0;  // 10 wide, 5 each side
    /**
     * Half-height of the blade's centre column before shaping; the entity searches pad it by 0.5
     * to a vertical half-extent of 1.35.
     */
    private static final double BLADE_HALF_HEIGHT = 0.85;

    /**
     * The rift loop starts here, so the per-tick task runs from construction onward, whether or
     * not anyone ever casts.
     */
    public RealityRip(DragonAbilities plugin) {
        this.plugin = plugin;
        startRiftLoop();
    }

    /**
     * Each getter reads the config on every call, so a changed value takes effect at its next use;
     * the second argument is the fallback when the key is absent, e.g. a 40 second cooldown.
     */
    public int  getCooldownSeconds()  { return plugin.getConfig().getInt("reality-rip.cooldown", 40); }
    public int  getTravelBlocks()     { return plugin.getConfig().getInt("reality-rip.travel-blocks", 25); }
    public double getTrueDamage()     { return plugin.getConfig().getDouble("reality-rip.true-damage", 4.5); }
    public int  getSilenceDuration()  { return plugin.getConfig().getInt("reality-rip.silence-duration-seconds", 60); }
    public int  getRiftDuration()     { return plugin.getConfig().getInt("reality-rip.rift-duration-seconds", 30); }
    public double getRiftDamagePerSecond() {
        return plugin.getConfig().getDouble("reality-rip.rift-damage-per-second", 2.0);
    }
    /**
     * Scales a base volume by master-sound-volume, default 0.55; e.g. vol(2.0f) gives 1.1.
     */
    private float vol(float base) {
        return (float)(base * plugin.getConfig().getDouble("master-sound-volume", 0.55));
    }

    // Dust colors
    private static final Particle.DustOptions PURPLE_DUST =
        new Particle.DustOptions(Color.fromRGB(170, 60, 255), 1.25f);
    private static final Particle.DustOptions WHITE_DUST =
        new Particle.DustOptions(Color.fromRGB(255, 255, 255), 1.05f);

    /**
     * A player with no entry has never cast and is free; otherwise the ability is cooling while
     * elapsed millis stay below seconds times 1000, e.g. 40 s means 40000 ms.
     */
    public boolean isOnCooldown(Player p) {
        if (!cooldowns.containsKey(p.getUniqueId())) return false;
        return (System.currentTimeMillis() - cooldowns.get(p.getUniqueId()))
                < getCooldownSeconds() * 1000L;
    }

    public long getRemainingCooldown(Player p) {
        if (!cooldowns.containsKey(p.getUniqueId())) return 0;
        // Remaining millis are cut to whole seconds by integer division, e.g. 27500 ms left
        // reports 27; once the cooldown has passed, the negative remainder is clamped to 0.
        long rem = getCooldownSeconds() * 1000L
                - (System.currentTimeMillis() - cooldowns.get(p.getUniqueId()));
        return Math.max(0, rem / 1000);
    }

    public boolean isSilenced(Player p) { return isSilenced(p.getUniqueId()); }

    /**
     * A missing entry and an expired one both give false; the UUID form serves callers that hold
     * no Player object.
     */
    public boolean isSilenced(UUID uuid) {
        Long until = silencedUntil.get(uuid);
        return until != null && System.currentTimeMillis() < until;
    }

    // ----------------------------------------------------------------
    // Particle helpers that swallow IllegalArgumentException.
    // Some particles require a data argument; if the plain call is rejected,
    // the call is retried with Float and then Integer data before giving up.
    // ----------------------------------------------------------------
    private void safeSpawnParticle(World world, Particle particle, Location loc,
                                   int count, double ox, double oy, double oz, double extra) {
        // Each stage catches only IllegalArgumentException, so other runtime errors still
        // propagate; when all three forms are rejected, the particle is silently skipped.
        try {
            world.spawnParticle(particle, loc, count, ox, oy, oz, extra);
        } catch (IllegalArgumentException ex) {
            // Fallback: retry with float data
            try { world.spawnParticle(particle, loc, count, ox, oy, oz, extra, 0.0f); }
            catch (IllegalArgumentException ex2) {
                // Last resort: retry with int data
                try { world.spawnParticle(particle, loc, count, ox, oy, oz, extra, 0); }
                catch (IllegalArgumentException ex3) { /* swallow */ }
            }
        }
    }

    // Convenience overload that takes x/y/z separately (delegates to Location form)
    private void safeSpawnParticle(World world, Particle particle,
                                   double x, double y, double z,
                                   int count, double ox, double oy, double oz, double extra) {
        // Used where a point comes from raw coordinates, such as the drip particles under the
        // blade.
        safeSpawnParticle(world, particle, new Location(world, x, y, z), count, ox, oy, oz, extra);
    }

    // DUST particle with DustOptions data, also wrapped
    private void safeDust(World world, Location loc, Particle.DustOptions dust, int count) {
        // DUST always needs its DustOptions, so there is no fallback chain here; the fixed 0.04
        // offset keeps each puff tight.
        try {
            world.spawnParticle(Particle.DUST, loc, count, 0.04, 0.04, 0.04, 0.0, dust);
        } catch (IllegalArgumentException ignored) {}
    }

    // ----------------------------------------------------------------
    // MAIN ACTIVATION
    // ----------------------------------------------------------------
    public void activate(Player caster) {
        // The cooldown clock starts before any effect runs; activate does not consult isOnCooldown
        // itself.
        cooldowns.put(caster.getUniqueId(), System.currentTimeMillis());

        Bukkit.broadcastMessage(
            ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "🔮 DRAGON EGG ABILITY 2: " +
            ChatColor.LIGHT_PURPLE + ChatColor.BOLD + "\"REALITY RIP\" " +
            ChatColor.WHITE + ChatColor.BOLD + "(Space Tear Slash) " +
            ChatColor.DARK_PURPLE + "🔮"
        );
        caster.sendMessage(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD +
            "▶ Reality Rip unleashed! A dimensional blade tears through reality!");

        // The eye location is captured once, so the blade keeps to the original line even if the
        // caster moves or turns during the flight.
        Location origin = caster.getEyeLocation().clone();
        // Normalised so that dist below counts blocks along the aim.
        Vector direction = origin.getDirection().clone().normalize();

        // --- Activation visual: portal slash flash ---
        playSlashActivation(caster, origin, direction);

        // --- Travel the blade ---
        int travelBlocks = getTravelBlocks();
        // Shared by every step of this one cast, so an entity is hit only once even though
        // consecutive blade boxes, 1.2 blocks apart and 10 wide, overlap heavily.
        Set<UUID> alreadyHit = new HashSet<>();

        // First runs one tick after activation, then every 2 ticks; with the default 25 blocks and
        // a 1.2 step, dist takes 0, 1.2, … 24.0, so 21 steps land over about 42 ticks before the
        // 22nd run cancels.
        new BukkitRunnable() {
            double   dist      = 0;
            final double step  = 1.2;

            @Override
            public void run() {
                // The check comes first, so no blade, damage or segment appears at or beyond the
                // travel limit.
                if (dist >= travelBlocks) { cancel(); return; }

                // direction is cloned before multiply because multiply changes the vector in
                // place, and the same vector is reused every step and stored in each segment.
                Location bladeCenter = origin.clone().add(direction.clone().multiply(dist));

                // --- Blade visual ---
                spawnBlade(bladeCenter, direction);

                // --- Damage/silence entities in blade footprint ---
                for (Entity entity : bladeCenter.getWorld()
                        .getNearbyEntities(bladeCenter,
                            BLADE_HALF_WIDTH, BLADE_HALF_HEIGHT + 0.5, BLADE_HALF_WIDTH)) {

                    // The search box is axis-aligned, ±5 horizontally and ±1.35 vertically around
                    // the centre, so it does not turn with the drawn blade's orientation.
                    if (!(entity instanceof LivingEntity le)) continue;
                    if (entity.equals(caster)) continue;
                    if (alreadyHit.contains(entity.getUniqueId())) continue;

                    alreadyHit.add(entity.getUniqueId());

                    // True damage
                    applyTrueDamage(le, getTrueDamage());

                    // Silence for players
                    if (entity instanceof Player target) {
                        // Silencing here only records the end time; nothing in this class blocks
                        // items, so isSilenced is the query for that.
                        if (!target.getUniqueId().equals(caster.getUniqueId())) {
                            silencedUntil.put(target.getUniqueId(),
                                System.currentTimeMillis() + getSilenceDuration() * 1000L);

                            // Slowness lasts the silence span, e.g. the default 60 s is 1200
                            // ticks, at amplifier 1, with ambient, particles and icon all off.
                            target.addPotionEffect(new PotionEffect(
                                PotionEffectType.SLOWNESS, getSilenceDuration() * 20, 1, false, false, false));

                            target.sendMessage(
                                ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "✖ YOU ARE SILENCED! " +
                                ChatColor.RED + "Cannot use pearls, wind charges, or cobwebs for " +
                                getSilenceDuration() + "s!"
                            );
                        }
                    }

                    // Hit effects
                    Location hitLoc = entity.getLocation().clone().add(0, 1, 0);
                    // Effects use the entity's own world and position, so they play where the
                    // target stands rather than at the blade centre.
                    World hitWorld  = entity.getWorld();
                    safeSpawnParticle(hitWorld, Particle.EXPLOSION_EMITTER, hitLoc, 1, 0.2, 0.2, 0.2, 0.0);
                    safeSpawnParticle(hitWorld, Particle.END_ROD,           hitLoc, 8, 0.35, 0.35, 0.35, 0.01);
                    safeSpawnParticle(hitWorld, Particle.PORTAL,            hitLoc, 16, 0.45, 0.5, 0.45, 0.10);
                    safeDust(hitWorld, hitLoc, PURPLE_DUST, 6);
                    safeDust(hitWorld, hitLoc, WHITE_DUST,  4);
                    hitWorld.playSound(entity.getLocation(),
                        Sound.ENTITY_ENDERMAN_STARE, vol(1.2f), 0.6f);
                    hitWorld.playSound(entity.getLocation(),
                        Sound.BLOCK_GLASS_BREAK, vol(1.0f), 0.4f);
                }

                // --- Spawn persistent rift segment at this position ---
                activeRifts.add(new RiftSegment(
                    bladeCenter.clone(),
                    direction,
                    System.currentTimeMillis() + getRiftDuration() * 1000L,
                    caster.getUniqueId()
                ));

                // A segment is dropped on every step whether or not anything was hit, so a default
                // cast leaves 21 segments, each expiring rift-duration seconds after its own step.
                dist += step;
            }
        }.runTaskTimer(plugin, 1L, 2L);
    }

    // ----------------------------------------------------------------
    // BLADE VISUAL
    // ----------------------------------------------------------------
    private void spawnBlade(Location center, Vector direction) {
        World world = center.getWorld();
        // For non-steep aims perp is horizontal; only its x and z are used below while height runs
        // straight up, so the blade is an upright sheet spread sideways.
        Vector perp = getPerpendicular(direction);

        // Blade: fine dust field + bright cutting edge + sparse portal shimmer.
        for (double w = -BLADE_HALF_WIDTH; w <= BLADE_HALF_WIDTH; w += 0.5) {
            // heightScale: 1.0 at center, near 0 at edges → gives a blade-cross-section shape
            double heightScale = 1.0 - Math.abs(w) / BLADE_HALF_WIDTH;
            // The width loop visits 21 columns at 0.5 spacing; maxH is 0.85 × 1.35 = 1.1475 at w =
            // 0 and 0.85 × 0.35 = 0.2975 at w = ±5, giving a lens that tapers without reaching
            // zero.
            double maxH = BLADE_HALF_HEIGHT * (0.35 + heightScale);
            // Starting at -maxH in 0.5 steps gives 5 points in the centre column and 2 at each
            // tip.
            for (double h = -maxH; h <= maxH; h += 0.5) {
                double wx = center.getX() + perp.getX() * w;
                double wy = center.getY() + h;
                double wz = center.getZ() + perp.getZ() * w;

                Location loc = new Location(world, wx, wy, wz);

                // Fine purple dust fill — primary surface density
                safeDust(world, loc, PURPLE_DUST, 1);

                // White-hot shimmer through the body
                if (Math.random() < 0.25) {
                    safeDust(world, loc, WHITE_DUST, 1);
                }

                // Sparse portal warp effect over the surface for tear-space feel
                if (Math.random() < 0.10) {
                    safeSpawnParticle(world, Particle.PORTAL, loc, 1, 0.02, 0.02, 0.02, 0.06);
                }

                // Very sparse end-rod glints on the outer edges only
                boolean edgeW = Math.abs(w) > BLADE_HALF_WIDTH - 0.8;
                // edgeW holds for |w| > 4.2, i.e. the columns at ±4.5 and ±5; edgeH holds for the
                // top or bottom 0.2 of each column.
                boolean edgeH = Math.abs(h) > maxH - 0.2;
                if (edgeW || edgeH) {
                    if (Math.random() < 0.20) {
                        safeSpawnParticle(world, Particle.END_ROD, loc, 1, 0.01, 0.01, 0.01, 0.01);
                    }
                }
            }
        }

        // Sparse end-rod scatter inside body
        for (int i = 0; i < 8; i++) {
            // Random glints reuse the same lens formula for their height, so they stay inside the
            // drawn body.
            double w  = (Math.random() * 2 - 1) * BLADE_HALF_WIDTH;
            double hs = 1.0 - Math.abs(w) / BLADE_HALF_WIDTH;
            double mh = BLADE_HALF_HEIGHT * (0.35 + hs);
            double h  = (Math.random() * 2 - 1) * mh;
            Location loc = new Location(world,
                center.getX() + perp.getX() * w,
                center.getY() + h,
                center.getZ() + perp.getZ() * w);
            safeSpawnParticle(world, Particle.END_ROD, loc, 1, 0.03, 0.03, 0.03, 0.01);
        }

        // Subtle drip at the tear bottom (very sparse)
        for (int i = 0; i < 4; i++) {
            // Drips sit at a fixed 0.85 below the centre in every column, regardless of that
            // column's lens height.
            double w = (Math.random() * 2 - 1) * BLADE_HALF_WIDTH;
            safeSpawnParticle(world, Particle.DRIPPING_OBSIDIAN_TEAR,
                center.getX() + perp.getX() * w,
                center.getY() - BLADE_HALF_HEIGHT,
                center.getZ() + perp.getZ() * w,
                1, 0.05, 0, 0.05, 0.01);
        }

        // Played on every travel step, so a default cast repeats this ambient sound about 21
        // times.
        world.playSound(center, Sound.BLOCK_PORTAL_AMBIENT, vol(0.22f), 0.55f);
    }

    // ----------------------------------------------------------------
    // ACTIVATION SLASH FLASH
    // ----------------------------------------------------------------
    private void playSlashActivation(Player caster, Location origin, Vector dir) {
        World world = origin.getWorld();

        // World sounds reach everyone nearby, while the thunder below is sent only to the caster
        // through Player.playSound.
        world.playSound(origin, Sound.BLOCK_GLASS_BREAK,            vol(2.5f), 0.35f);
        world.playSound(origin, Sound.ENTITY_ENDERMAN_TELEPORT,     vol(2.0f), 0.45f);
        world.playSound(origin, Sound.ENTITY_ENDERMAN_STARE,        vol(2.0f), 0.55f);
        world.playSound(origin, Sound.ENTITY_WITHER_SHOOT,          vol(1.2f), 0.65f);
        world.playSound(origin, Sound.BLOCK_END_GATEWAY_SPAWN,      vol(1.2f), 1.1f);
        caster.playSound(caster.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, vol(1.3f), 0.6f);

        // Flash of portal particles in a cross at the caster's eyes
        Vector perp  = getPerpendicular(dir);
        // dir × perp is perpendicular to both vectors, so with perp it spans a cross in the plane
        // facing the caster; for a level aim perp2 runs roughly vertical.
        Vector perp2 = dir.clone().crossProduct(perp).normalize();
        for (int i = 0; i < 8; i++) {
            // i runs from 0 to 7, so the arms reach 7 blocks; at i = 0 all four points coincide at
            // the eyes, which therefore get four times the particles.
            double width = i * 1.0;
            Location[] points = {
                origin.clone().add(perp.clone().multiply(width)),
                origin.clone().add(perp.clone().multiply(-width)),
                origin.clone().add(perp2.clone().multiply(width)),
                origin.clone().add(perp2.clone().multiply(-width))
            };
            for (Location l : points) {
                safeSpawnParticle(world, Particle.PORTAL,    l, 8, 0.1, 0.2, 0.1, 0.12);
                safeSpawnParticle(world, Particle.END_ROD,   l, 3, 0.1, 0.2, 0.1, 0.01);
                safeDust(world, l, PURPLE_DUST, 2);
                if (Math.random() < 0.5) safeDust(world, l, WHITE_DUST, 1);
            }
        }

        // Dust flash at origin
        for (int i = 0; i < 65; i++) {
            // Unlike the travelling blade, this flash fills a plain rectangle, ±5 wide and ±1.02
            // tall (0.85 × 1.2), with no taper.
            double w = (Math.random() * 2 - 1) * BLADE_HALF_WIDTH;
            double h = (Math.random() * 2 - 1) * BLADE_HALF_HEIGHT * 1.2;
            Location loc = new Location(world,
                origin.getX() + perp.getX() * w,
                origin.getY() + h,
                origin.getZ() + perp.getZ() * w);
            safeDust(world, loc, PURPLE_DUST, 1);
            if (Math.random() < 0.35) safeDust(world, loc, WHITE_DUST, 1);
        }
    }

    // ----------------------------------------------------------------
    // RIFT LOOP — renders persistent blade-shaped rift zones, damages entities inside
    // ----------------------------------------------------------------
    private void startRiftLoop() {
        // Scheduled with no delay and a period of 1 tick, so it runs every server tick until
        // cancelAll.
        riftLoopTask = new BukkitRunnable() {
            int tick = 0;

            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Expiry is judged by wall-clock time, and expired segments are removed before
                // rendering or damage, so they never act after their end time.
                activeRifts.removeIf(r -> now > r.expiryTime);

                for (RiftSegment rift : activeRifts) {
                    renderRift(rift);
                }

                // Damage entities inside rifts every 1 second (every 20 ticks)
                if (tick % 20 == 0 && !activeRifts.isEmpty()) {
                    // Reset on each pass, so an entity standing in many overlapping segments, even
                    // from several casts, takes the per-second damage only once (2 HP by default).
                    Set<UUID> damaged = new HashSet<>();
                    for (RiftSegment rift : activeRifts) {
                        for (Entity e : rift.center.getWorld()
                                .getNearbyEntities(rift.center, BLADE_HALF_WIDTH,
                                    BLADE_HALF_HEIGHT + 0.5, BLADE_HALF_WIDTH)) {
                            if (!(e instanceof LivingEntity le)) continue;
                            // Only the segment's own caster is exempt; rifts left by another
                            // caster still hit them.
                            if (e instanceof Player && e.getUniqueId().equals(rift.owner)) continue;
                            if (damaged.contains(e.getUniqueId())) continue;
                            damaged.add(e.getUniqueId());

                            TotemUtils.applyAbilityDamage(le, getRiftDamagePerSecond());

                            // Keep slowed while in rift
                            if (e instanceof Player p) {
                                // Slowness amplifier 2 for 40 ticks, renewed every 20 ticks, so it
                                // holds while the player stays inside and wears off within 2
                                // seconds after leaving.
                                p.addPotionEffect(new PotionEffect(
                                    PotionEffectType.SLOWNESS, 40, 2, false, false, false));
                            }

                            // Small hit tick effect
                            Location loc = e.getLocation().add(0, 1, 0);
                            safeDust(e.getWorld(), loc, PURPLE_DUST, 4);
                            if (Math.random() < 0.50) safeDust(e.getWorld(), loc, WHITE_DUST, 2);
                            safeSpawnParticle(e.getWorld(), Particle.PORTAL, loc, 8, 0.35, 0.15, 0.35, 0.06);
                        }
                    }
                }

                tick++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Renders a rift segment — a sparser version of the blade shape from spawnBlade,
     * refreshed every tick by the rift loop so the rift looks like a lasting
     * shimmering wall of corrupted space.
     */
    private void renderRift(RiftSegment rift) {
        World world = rift.center.getWorld();
        Vector perp = getPerpendicular(rift.direction);

        // Slightly more transparent than the flying blade — 0.85 step
        for (double w = -BLADE_HALF_WIDTH; w <= BLADE_HALF_WIDTH; w += 0.85) {
            // Columns start at -5 and step 0.85, so they sit at -5, -4.15, … 4.35 (12 columns);
            // the 0.25 base makes the lens 1.0625 tall at the centre and 0.2125 at the tips.
            double heightScale = 1.0 - Math.abs(w) / BLADE_HALF_WIDTH;
            double maxH = BLADE_HALF_HEIGHT * (0.25 + heightScale);
            // The coarser 0.85 step draws fewer points than the blade, which matters since every
            // live segment is redrawn each tick.
            for (double h = -maxH; h <= maxH; h += 0.85) {
                double rx = rift.center.getX() + perp.getX() * w;
                double ry = rift.center.getY() + h;
                double rz = rift.center.getZ() + perp.getZ() * w;

                Location loc = new Location(world, rx, ry, rz);
                safeDust(world, loc, PURPLE_DUST, 1);
                if (Math.random() < 0.18) {
                    safeDust(world, loc, WHITE_DUST, 1);
                }
                if (Math.random() < 0.12) {
                    safeSpawnParticle(world, Particle.PORTAL, loc, 1, 0.02, 0.02, 0.02, 0.04);
                }
                // Sparse end-rod — just enough to hint at the tear
                if (Math.random() < 0.05) {
                    safeSpawnParticle(world, Particle.END_ROD, loc, 1, 0.01, 0.01, 0.01, 0.01);
                }
            }
        }
    }

    private void applyTrueDamage(LivingEntity entity, double damage) {
        // The damage rule is applied by TotemUtils.applyAbilityDamage; the rift loop calls it
        // directly with the per-second amount.
        TotemUtils.applyAbilityDamage(entity, damage);
    }

    private Vector getPerpendicular(Vector dir) {
        // The cross product with straight up always gives a horizontal perpendicular, (-dz, 0, dx)
        // normalised; near-vertical aims switch to the x axis because crossing a vector almost
        // parallel to up gives a near-zero result.
        Vector ref = Math.abs(dir.getY()) < 0.9
            ? new Vector(0, 1, 0) : new Vector(1, 0, 0);
        return dir.clone().crossProduct(ref).normalize();
    }

    public void cancelAll() {
        // Stops the per-tick rift loop and drops every stored segment.
        if (riftLoopTask != null) riftLoopTask.cancel();
        activeRifts.clear();
    }

    /**
     * Fixed record of one rift position; direction is the cast's shared vector, which the code
     * always clones before scaling, so it stays unchanged.
     */
    private static class RiftSegment {
        final Location center;
        final Vector   direction;
        /**
         * Epoch millis compared with System.currentTimeMillis in the rift loop's removeIf.
         */
        final long     expiryTime;
        /**
         * UUID of the caster, who is exempt from this segment's damage.
         */
        final UUID     owner;

        RiftSegment(Location center, Vector direction, long expiryTime, UUID owner) {
            this.center     = center;
            this.direction  = direction;
            this.expiryTime = expiryTime;
            this.owner      = owner;
        }
    }
}
