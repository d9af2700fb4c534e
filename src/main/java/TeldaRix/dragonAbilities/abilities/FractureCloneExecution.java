/*
 * Runs a three-stage targeted attack for a player. It picks a living entity near the caster's line
 * of sight and pins it in place with a per-tick lock task and heavy slowing effects. Chained
 * scheduler tasks then play particles and sounds, land ten clone hits and one final strike. The
 * stages share state through UUID-keyed maps. The caster-to-target entry in activeExecutions acts
 * as the "still running" flag that later stages check, and an entry in frozenPositions is what
 * keeps the lock task alive. A target that survives the final strike gets a timed mark, read
 * through getMarkMultiplier; a repeating task prunes expired marks, and cancelAll tears everything
 * down.
 */
package TeldaRix.dragonAbilities.abilities;

import TeldaRix.dragonAbilities.DragonAbilities;
import TeldaRix.dragonAbilities.util.TotemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * DRAGON EGG ABILITY 5 — "FRACTURE CLONE EXECUTION"
 *
 * PHASES:
 *   Phase 1  (0–5s)  — Target frozen in place; a dark sigil and timeline cracks
 *                      form beneath them.
 *   Phase 2  (5–10s) — 5 clones materialise around the frozen target at staggered times.
 *                      Each clone strikes twice, leaves afterimages, then vanishes in a portal.
 *   Phase 3  (~2s)   — A dragon silhouette forms above the target, then the final strike.
 *                      A surviving target is marked and takes bonus damage from the caster.
 */
public class FractureCloneExecution {

    private final DragonAbilities plugin;

    /**
     * Caster UUID to the wall-clock millisecond of their last activation that found a target; the
     * cooldown is measured from this start time, not from when the sequence ends.
     */
    private final Map<UUID, Long>               cooldowns      = new HashMap<>();
    /**
     * Caster UUID to target UUID, present from activate until performFinalStrike or abort. Clone
     * hits and the end of Phase 2 stop when the entry is gone, and findCrosshairTarget skips any
     * entity that already appears as a value here.
     */
    private final Map<UUID, UUID>               activeExecutions = new HashMap<>();
    /**
     * Target UUID to the location it is pinned at; the per-tick lock task cancels itself as soon
     * as its key disappears, so removing the entry is how the freeze is released.
     */
    private final Map<UUID, Location>           frozenPositions  = new HashMap<>();
    /**
     * Target UUID to the millisecond at which its mark expires; isMarked compares against the
     * current time, so a stale entry never counts even before the cleanup task removes it.
     */
    private final Map<UUID, Long>               markedUntil    = new HashMap<>();
    /**
     * Target UUID to the UUID of the caster whose final strike marked it; a later mark by another
     * caster overwrites it, and only that caster gets the bonus multiplier.
     */
    private final Map<UUID, UUID>               markCaster     = new HashMap<>();
    /**
     * Targets currently inside Phase 2, from runPhase2 until the scheduled Phase 2 end or an
     * abort; only read through isAssaultLocked.
     */
    private final Set<UUID>                     assaultLocked  = new HashSet<>();
    /**
     * Target UUID to its repeating lock task, kept so Phase 3, abort and cancelAll can cancel it
     * by target.
     */
    private final Map<UUID, BukkitTask>         lockTasks      = new HashMap<>();

    /**
     * Repeating mark-expiry task started by the constructor, held so cancelAll can stop it.
     */
    private BukkitTask cleanupTask;

    /**
     * Starts the cleanup timer right away, so the instance must be built while the plugin can
     * schedule tasks.
     */
    public FractureCloneExecution(DragonAbilities plugin) {
        this.plugin = plugin;
        startCleanupTask();
    }

    /**
     * Each getter reads the plugin config on every call, so changed config values take effect on
     * the next use; the second argument is the default when the key is missing.
     */
    public int    getCooldownSeconds()    { return plugin.getConfig().getInt("fracture-clone.cooldown", 120); }
    public int    getTargetRange()        { return plugin.getConfig().getInt("fracture-clone.target-range", 25); }
    public double getCloneDamagePerHit()  { return plugin.getConfig().getDouble("fracture-clone.clone-damage-per-hit", 3.0); }
    public double getFinalHitDamage()     { return plugin.getConfig().getDouble("fracture-clone.final-hit-damage", 10.0); }
    public int    getMarkDurationSeconds(){ return plugin.getConfig().getInt("fracture-clone.mark-duration-seconds", 30); }
    public double getMarkDamageMultiplier(){ return plugin.getConfig().getDouble("fracture-clone.mark-damage-multiplier", 1.25); }

    /**
     * Scales a per-sound base volume by the shared master-sound-volume setting; with the default
     * 0.55, vol(2.0f) gives 1.1.
     */
    private float vol(float base) {
        return (float)(base * plugin.getConfig().getDouble("master-sound-volume", 0.55));
    }

    // ── Public state queries ─────────────────────────────────────────────────

    public boolean isOnCooldown(Player p) {
        // Compares elapsed time since the stored start with the configured cooldown; with 120 s, a
        // cast at time T is still cooling down at T+119999 ms and free at T+120000.
        Long cd = cooldowns.get(p.getUniqueId());
        return cd != null && System.currentTimeMillis() - cd < getCooldownSeconds() * 1000L;
    }

    /** Remaining cooldown in seconds, 0 when none. */
    public long getRemainingCooldown(Player p) {
        // Returns whole seconds left, rounded down by integer division and clamped at 0; 30000 ms
        // after a cast with a 120 s cooldown gives (120000-30000)/1000 = 90, and 500 ms left gives
        // 0.
        Long cd = cooldowns.get(p.getUniqueId());
        if (cd == null) return 0;
        return Math.max(0, (getCooldownSeconds() * 1000L - (System.currentTimeMillis() - cd)) / 1000);
    }

    public boolean isMarked(UUID uuid) {
        // No entry, or an expiry at or before now, both read as unmarked.
        Long exp = markedUntil.get(uuid);
        return exp != null && System.currentTimeMillis() < exp;
    }

    /** Bonus damage multiplier applies only when the attacker is the one who marked the victim. */
    public double getMarkMultiplier(Player attacker, LivingEntity victim) {
        // Returns 1.0 for unmarked victims and for attackers other than the marking caster; with
        // the default 1.25, only the marker's multiplier applies, so 8 damage would become 10 if
        // the caller multiplies by it.
        if (!isMarked(victim.getUniqueId())) return 1.0;
        UUID c = markCaster.get(victim.getUniqueId());
        return (c != null && c.equals(attacker.getUniqueId())) ? getMarkDamageMultiplier() : 1.0;
    }

    /**
     * True only during Phase 2 of an execution aimed at this entity.
     */
    public boolean isAssaultLocked(UUID uuid) { return assaultLocked.contains(uuid); }

    // =========================================================================
    // ACTIVATE
    // =========================================================================

    public void activate(Player caster) {
        // Targeting runs first, and on failure the method returns before anything is recorded, so
        // a miss starts no cooldown and no execution.
        LivingEntity target = findCrosshairTarget(caster);
        if (target == null) {
            caster.sendMessage(ChatColor.RED + "✖ No valid target within " + getTargetRange() + " blocks!");
            return;
        }

        UUID casterId = caster.getUniqueId();
        UUID targetId = target.getUniqueId();
        // The cooldown and the active-execution entry are written before any task is scheduled, so
        // the later stages and findCrosshairTarget already see this execution.
        cooldowns.put(casterId, System.currentTimeMillis());
        activeExecutions.put(casterId, targetId);

        // Freeze position — teleport blocked immediately
        final Location frozenLoc = target.getLocation().clone();
        // The location is cloned so later movement of the target does not change the pin point,
        // which every later stage also uses as the centre of its effects.
        frozenPositions.put(targetId, frozenLoc);

        // Broadcast
        Bukkit.broadcastMessage(
            ChatColor.DARK_PURPLE  + "" + ChatColor.BOLD + "☠ DRAGON EGG ABILITY 5: " +
            ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "\"FRACTURE CLONE EXECUTION\" " +
            ChatColor.WHITE        + "" + ChatColor.BOLD + "(Timeline Assault) " +
            ChatColor.DARK_PURPLE  + "☠"
        );
        caster.sendMessage(
            ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "▶ FRACTURE CLONE EXECUTION! Lock-on acquired!"
        );
        if (target instanceof Player tp) {
            tp.sendMessage(ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "    ☠ YOU HAVE BEEN LOCKED ONTO ☠");
            tp.sendMessage(ChatColor.RED         + "" + ChatColor.BOLD + "    ▶ A FRACTURE CLONE EXECUTION begins...");
            tp.sendMessage(ChatColor.LIGHT_PURPLE + "    You cannot escape. Brace yourself.");
        }

        // Start position lock task (runs until Phase 3)
        applyFreeze(target, 140 * 2); // ~14s of full freeze at start
        // Every tick from the next one on, the lock task pulls the target back to the pinned spot.
        // It stops on its own once frozenPositions no longer holds the target or the target stops
        // being valid.
        BukkitTask lockTask = new BukkitRunnable() {
            @Override public void run() {
                if (!frozenPositions.containsKey(targetId)) { cancel(); return; }
                if (!target.isValid()) { cancel(); return; }
                // Exceptions are swallowed per tick, for example Bukkit's distance check throwing
                // when the target is in another world, so one failed tick does not end the lock.
                try { lockPosition(target, frozenPositions.get(targetId)); } catch (Exception ignored) {}
            }
        }.runTaskTimer(plugin, 1, 1);
        // Registered by target UUID so stopLockTask can find and cancel it later; a task that
        // cancelled itself stays in the map until then.
        lockTasks.put(targetId, lockTask);

        // Start Phase 1
        runPhase1(caster, target, casterId, targetId, frozenLoc);
    }

    // =========================================================================
    // PHASE 1 — 5 seconds of escalating sigil and timeline cracks
    // =========================================================================

    private void runPhase1(Player caster, LivingEntity target, UUID casterId, UUID targetId,
                           Location frozenLoc) {
        // The pinned location's world is used for all effects, so they stay where the target was
        // frozen.
        World world = frozenLoc.getWorld();
        // 100 ticks = 5 seconds
        new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                // An invalid target (dead, removed or logged out) ends the whole sequence through
                // abort, which clears the shared state and unfreezes an online player.
                if (!target.isValid()) { cancel(); abort(casterId, targetId); return; }
                // The check comes before rendering, so frames are drawn for ticks 0 to 99 and the
                // switch happens on the 101st run, about five seconds after activation.
                if (tick >= 100) {
                    cancel();
                    // Phase 2 one tick later
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (!target.isValid()) { abort(casterId, targetId); return; }
                        runPhase2(caster, target, casterId, targetId, frozenLoc);
                    }, 1);
                    return;
                }

                try {
                    // === DARK SIGIL — expanding dark purple magic beneath the target ===
                    renderSigil(frozenLoc, tick, false, world);

                    // === TIME CRACK — burst of energy above the sigil ===
                    spawnCrackBurst(frozenLoc.clone().add(0, 1, 0), world);

                    // === SOUND — escalating pitch, countdown tension ===
                    if (tick % 20 == 0) {
                        // Pitch rises with progress; the sound fires at ticks 0, 20, 40, 60 and
                        // 80, so the pitch goes 0.5, 0.66, 0.82, 0.98 and 1.14.
                        float pitch = 0.5f + (tick / 100f) * 0.8f;
                        world.playSound(frozenLoc, Sound.BLOCK_NOTE_BLOCK_HAT, vol(1.5f), pitch);
                        // Screen shake for nearby players
                        screenShake(frozenLoc, world, 15);
                    }

                    // === Four orbiting portal streams ===
                    double a = tick * 12 * Math.PI / 180;
                    // Four streams sit 90 degrees apart and advance 12 degrees per tick, one full
                    // turn every 30 ticks. Their radius swings between 1.1 and 1.9 blocks, and
                    // their height climbs 0.06 per tick within each 20-tick cycle, from 0.5 to
                    // 1.64 above the feet.
                    for (int i = 0; i < 4; i++) {
                        double ia = a + i * (Math.PI / 2);
                        double rr = 1.5 + Math.sin(tick * 0.08) * 0.4;
                        world.spawnParticle(Particle.PORTAL,
                            frozenLoc.getX() + Math.cos(ia) * rr,
                            frozenLoc.getY() + 0.5 + tick % 20 * 0.06,
                            frozenLoc.getZ() + Math.sin(ia) * rr,
                            5, 0.05, 0.05, 0.05, 0);
                    }

                    // === Low dragon breath haze around the target ===
                    world.spawnParticle(Particle.DRAGON_BREATH, frozenLoc.clone().add(0, 0.5, 0),
                        8, 0.6, 0.1, 0.6, 0.02);

                } catch (Exception ex) {
                    // A failed frame is only logged; tick still advances, so the phase keeps its
                    // five-second length.
                    plugin.getLogger().warning("[FCE/p1] " + ex.getMessage());
                }
                tick++;
            }
        }.runTaskTimer(plugin, 1, 1);
    }

    // =========================================================================
    // PHASE 2 — 5 clones assault from angled positions
    // =========================================================================

    private void runPhase2(Player caster, LivingEntity target, UUID casterId, UUID targetId,
                           Location frozenLoc) {
        // Marks the target as under assault for the five seconds of clone attacks; the task
        // scheduled at tick 101 below removes it.
        assaultLocked.add(targetId);
        World world = frozenLoc.getWorld();

        caster.sendMessage(
            ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "▶ TIMELINE ASSAULT! Clones materialise!"
        );
        if (target instanceof Player tp) {
            tp.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "    ☠ THE CLONES ARE COMING FOR YOU...");
        }

        // 5 clone positions evenly spaced in a circle around the frozen target
        Location[] clonePos = new Location[5];
        // Clone i sits at angle i times 72 degrees (0, 72, 144, 216, 288) at a random radius
        // between 2.0 and 2.8 blocks, on the same height as the pinned target.
        for (int i = 0; i < 5; i++) {
            double a = (i / 5.0) * Math.PI * 2;
            double r = 2.0 + Math.random() * 0.8;
            clonePos[i] = new Location(world,
                frozenLoc.getX() + Math.cos(a) * r,
                frozenLoc.getY(),
                frozenLoc.getZ() + Math.sin(a) * r
            );
        }

        // Ambient sigil continues during assault
        new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                // This ambient task only stops on an invalid target and leaves ending the sequence
                // to the Phase 2 end task at tick 101, which calls abort.
                if (!target.isValid()) { cancel(); return; }
                if (tick >= 100) { cancel(); return; } // runs 5 seconds

                try {
                    renderSigil(frozenLoc, tick, true, world);
                    // Faster crack bursts during assault
                    if (tick % 3 == 0) spawnCrackBurst(frozenLoc.clone().add(0, 1, 0), world);
                    // Random crack bursts around the target
                    if (tick % 2 == 0) {
                        spawnCrackBurst(frozenLoc.clone().add(
                            (Math.random()-0.5)*2, 1, (Math.random()-0.5)*2), world);
                    }
                    // Increasing dread sounds
                    int interval = Math.max(2, 20 - tick/5);
                    // The sound interval shrinks as the phase goes on: max(2, 20 - tick/5) gives
                    // 20 at tick 0, 10 at tick 50 and the floor of 2 from tick 90.
                    if (tick % interval == 0) {
                        // Pitch rises 1.5 over the phase from 0.8 and is capped at 2.0, which it
                        // reaches at tick 80.
                        float pitch = Math.min(2.0f, 0.8f + (tick/100f) * 1.5f);
                        world.playSound(frozenLoc, Sound.BLOCK_NOTE_BLOCK_HAT, vol(2.0f), pitch);
                    }
                    if (tick % 15 == 0) {
                        world.playSound(frozenLoc, Sound.ENTITY_ENDERMAN_STARE, vol(1.0f), 0.35f);
                    }
                } catch (Exception ex) {
                    plugin.getLogger().warning("[FCE/p2] " + ex.getMessage());
                }
                tick++;
            }
        }.runTaskTimer(plugin, 0, 1);

        // Schedule each clone's strike sequence at staggered starts (0, 20, 40, 60, 80 ticks)
        final long[] starts = {0, 20, 40, 60, 80};
        // Each clone hits 10 and 25 ticks after its own start, so the hits land at ticks 10, 25,
        // 30, 45 and so on, and the fifth clone's second hit lands at tick 105. That hit falls
        // after Phase 3 begins at 101, and it still deals damage because activeExecutions is only
        // cleared at the final strike.
        for (int i = 0; i < 5; i++) {
            final int ci = i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // A target that is no longer valid just skips this clone; the Phase 2 end task
                // handles aborting.
                if (!target.isValid()) return;
                scheduleCloneAttack(caster, target, frozenLoc, clonePos[ci], world);
            }, starts[i]);
        }

        // Phase 2 ends at tick 100 (5s) then Phase 3 begins
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Cleared before the validity check, so the lock never outlives Phase 2 even when the
            // sequence aborts here, or a clone hit's kill has already ended it.
            assaultLocked.remove(targetId);
            // The execution entry is gone when a clone hit already killed the target; calling
            // abort again then only repeats removals that already happened.
            if (!target.isValid() || !activeExecutions.containsKey(casterId)) { abort(casterId, targetId); return; }
            runPhase3(caster, target, casterId, targetId, frozenLoc);
        }, 101);
    }

    /**
     * Schedules one clone's full life relative to its own start tick: 8 flicker frames, a hit at
     * 10, 10 drifting afterimage frames from tick 12, a hit at 25 and a portal dissolve at 35.
     */
    private void scheduleCloneAttack(Player caster, LivingEntity target,
                                     Location frozenLoc, Location cloneLoc, World world) {
        // Each clone: flicker in → slash × 2 → dissolve

        // --- Phase A: Portal flicker-in (8 ticks) ---
        new BukkitRunnable() {
            int t = 0;
            @Override public void run() {
                // The counter is tested before it is incremented, so frames are drawn for t = 0 to
                // 7 and the task cancels on its ninth run.
                if (t++ >= 8) { cancel(); return; }
                try {
                    renderCloneShape(cloneLoc, world, 1.0);
                    world.spawnParticle(Particle.PORTAL,
                        cloneLoc.getX(), cloneLoc.getY()+1, cloneLoc.getZ(), 30, 0.5, 1.0, 0.5, 0);
                    world.spawnParticle(Particle.DRAGON_BREATH,
                        cloneLoc.getX(), cloneLoc.getY()+1, cloneLoc.getZ(), 15, 0.3, 0.6, 0.3, 0.02);
                } catch (Exception ex) { cancel(); }
            }
        }.runTaskTimer(plugin, 0, 1);

        // --- Phase B: First slash (at tick 10) ---
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!target.isValid()) return;
            // The hit is keyed by caster UUID rather than the Player, so executeCloneHit can check
            // activeExecutions even if the caster object is stale.
            try { executeCloneHit(caster.getUniqueId(), target, frozenLoc, cloneLoc, world, 1); renderAfterimages(frozenLoc, world); }
            catch (Exception ex) { plugin.getLogger().warning("[FCE/h1] " + ex.getMessage()); }
        }, 10);

        // Intermediate clone position (tick 12)
        new BukkitRunnable() {
            int t = 0;
            @Override public void run() {
                // Runs ten frames, on ticks 12 to 21 after the clone's start, each at a new random
                // spot within 1.5 blocks of the target along x and z.
                if (t++ >= 10) { cancel(); return; }
                try {
                    // Brief reform at a random offset — afterimage
                    Location fl = frozenLoc.clone().add(
                        (Math.random()-0.5)*3, 0, (Math.random()-0.5)*3);
                    // Alpha 0.5 gives a particle multiplier of 2, the same floor used by the
                    // afterimages, against 5 for a full clone.
                    renderCloneShape(fl, world, 0.5);
                    world.spawnParticle(Particle.PORTAL, fl.getX(), fl.getY()+1, fl.getZ(), 15, 0.3,0.5,0.3,0);
                } catch (Exception ex) { cancel(); }
            }
        }.runTaskTimer(plugin, 12, 1);

        // --- Phase C: Second slash (at tick 25) ---
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!target.isValid()) return;
            try { executeCloneHit(caster.getUniqueId(), target, frozenLoc, cloneLoc, world, 2); renderAfterimages(frozenLoc, world); }
            catch (Exception ex) { plugin.getLogger().warning("[FCE/h2] " + ex.getMessage()); }
        }, 25);

        // --- Phase D: Dissolve into portal (at tick 35) ---
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // No validity check here: the dissolve is effects only and plays at the clone's spot
            // even if the target is gone.
            try {
                world.spawnParticle(Particle.PORTAL,
                    cloneLoc.getX(), cloneLoc.getY()+1, cloneLoc.getZ(), 100, 0.6, 1.2, 0.6, 0);
                world.spawnParticle(Particle.DRAGON_BREATH,
                    cloneLoc.getX(), cloneLoc.getY()+1, cloneLoc.getZ(), 50, 0.4, 0.8, 0.4, 0.04);
                world.spawnParticle(Particle.ENCHANTED_HIT,
                    cloneLoc.getX(), cloneLoc.getY()+1, cloneLoc.getZ(), 30, 0.4, 0.8, 0.4, 0.2);
                world.playSound(cloneLoc, Sound.ENTITY_ENDERMAN_TELEPORT, vol(1.5f), 0.4f);
            } catch (Exception ex) { plugin.getLogger().warning("[FCE/van] " + ex.getMessage()); }
        }, 35);
    }

    /**
     * Deals one clone hit and plays its effects. Damage is applied only while the caster's
     * execution is still active, and a hit that kills ends the execution for all hits scheduled
     * after it.
     */
    private void executeCloneHit(UUID casterId, LivingEntity target, Location frozenLoc, Location cloneLoc,
                                 World world, int hitNum) {
        // A player killed by a clone hit is valid again once respawned, so a kill ends the
        // execution and the hits after it stop here.
        if (!activeExecutions.containsKey(casterId)) return;
        // A true result from applyAbilityDamage is treated as a kill and aborts the execution; the
        // sounds and particles below still play for this hit.
        if (TotemUtils.applyAbilityDamage(target, getCloneDamagePerHit())) abort(casterId, target.getUniqueId());

        // Later hits are louder: hit 1 uses vol(1.3f) and hit 2 uses vol(1.6f); the hat pitch goes
        // 1.7 then 1.9, under its 2.0 cap.
        float hitVol = vol(1.0f + hitNum * 0.3f);
        world.playSound(frozenLoc, Sound.ENTITY_ENDERMAN_STARE, hitVol,   0.4f + (float)Math.random()*0.3f);
        world.playSound(frozenLoc, Sound.BLOCK_GLASS_BREAK,     hitVol,   0.3f + (float)Math.random()*0.2f);
        world.playSound(frozenLoc, Sound.BLOCK_NOTE_BLOCK_HAT,  hitVol,   Math.min(2f, 1.5f + hitNum*0.2f));

        // Slash arc from clone position across frozen target
        try {
            renderSlash(frozenLoc, cloneLoc, world);
            Location hl = frozenLoc.clone().add(0, 1.2, 0);
            world.spawnParticle(Particle.ENCHANTED_HIT, hl, 60,  0.7, 1.0, 0.7, 0.35);
            world.spawnParticle(Particle.DRAGON_BREATH, hl, 80,  0.6, 0.9, 0.6, 0.05);
            world.spawnParticle(Particle.PORTAL,        hl, 100, 0.6, 0.9, 0.6, 0);
            world.spawnParticle(Particle.END_ROD,       hl, 25,  0.4, 0.7, 0.4, 0.02);
            spawnCrackBurst(hl, world);
            spawnCrackBurst(hl, world);
            screenShake(frozenLoc, world, 10);
        } catch (Exception ex) { plugin.getLogger().warning("[FCE/hit] " + ex.getMessage()); }
    }

    // =========================================================================
    // PHASE 3 — Dragon silhouette — FINAL STRIKE
    // =========================================================================

    private void runPhase3(Player caster, LivingEntity target, UUID casterId, UUID targetId,
                           Location frozenLoc) {
        // From here the lock task is stopped and the pin removed, so knockback and movement work
        // again. The 280-tick slowness from applyFreeze started about 203 ticks earlier and is
        // still running, so the target stays slowed until performFinalStrike removes it.
        World world = frozenLoc.getWorld();

        // Stop the lock task and free position
        stopLockTask(targetId);
        frozenPositions.remove(targetId);

        caster.sendMessage(
            ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "▶ FINAL ERASURE! The dragon descends..."
        );
        if (target instanceof Player tp) {
            tp.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "    ☠ FINAL ERASURE INCOMING ☠");
        }

        // Massive energy overflow indicating everything is about to end
        try {
            // A failure in these opening effects is only logged, so the dragon sequence and final
            // strike still get scheduled.
            world.spawnParticle(Particle.PORTAL, frozenLoc.clone().add(0,1,0), 300, 1.5, 1.5, 1.5, 0);
            world.spawnParticle(Particle.DRAGON_BREATH, frozenLoc.clone().add(0,1,0), 150, 1.5, 1.5, 1.5, 0.06);
            world.playSound(frozenLoc, Sound.ENTITY_WITHER_SPAWN, vol(2.0f), 0.5f);
        } catch (Exception ex) { plugin.getLogger().warning("[FCE/p3open] " + ex.getMessage()); }

        // === DRAGON SEQUENCE — 2 seconds of spectacle ===
        new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                // Draws frames for ticks 0 to 39, forty frames in all; the final strike is
                // scheduled separately at 42.
                if (tick >= 40) { cancel(); return; } // runs until final strike fires at 42

                try {
                    // Dragon silhouette above the target
                    renderDragonSilhouette(frozenLoc, tick, world, caster);
                } catch (Exception ex) { plugin.getLogger().warning("[FCE/dragon] " + ex.getMessage()); }

                try {
                    // Roaring sound layers
                    if (tick % 8 == 0) {
                        // Growls fire at ticks 0, 8, 16, 24 and 32, growing louder and higher; at
                        // tick 32 the base volume is 0.5 + 1.28 = 1.78 and the pitch 0.62.
                        float growlVolume = vol(Math.min(2.0f, 0.5f + tick * 0.04f));
                        float growlPitch = Math.min(2.0f, 0.3f + tick * 0.01f);
                        world.playSound(frozenLoc, Sound.ENTITY_ENDER_DRAGON_GROWL, growlVolume, growlPitch);
                    }
                    if (tick % 5 == 0) {
                        world.playSound(frozenLoc, Sound.ENTITY_ENDERMAN_STARE, vol(1.0f), 0.33f);
                    }
                } catch (Exception ignored) {}

                tick++;
            }
        }.runTaskTimer(plugin, 0, 1);

        // Final strike at tick 42 (after dragon sequence completes)
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Scheduled independently of the dragon task, so the strike fires even if that task
            // ends early.
            performFinalStrike(caster, target, casterId, targetId, frozenLoc, world);
        }, 42);
    }

    /**
     * Ends the execution. It releases the target, plays the burst, then applies the final hit only
     * if no clone hit already killed the target. It reports an erasure or marks the survivor.
     */
    private void performFinalStrike(Player caster, LivingEntity target, UUID casterId, UUID targetId,
                                    Location frozenLoc, World world) {
        // Unfreeze
        unfreezeTarget(target, targetId);
        // Repeats Phase 3's release; stopLockTask and the map removal do nothing when that already
        // happened.
        stopLockTask(targetId);
        frozenPositions.remove(targetId);
        // Already gone when a clone hit killed the target.
        boolean died = activeExecutions.remove(casterId) == null;

        // === SOUND OVERLOAD ===
        try {
            world.playSound(frozenLoc, Sound.ENTITY_ENDER_DRAGON_DEATH,          vol(3.0f), 0.4f);
            world.playSound(frozenLoc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER,       vol(3.0f), 0.3f);
            world.playSound(frozenLoc, Sound.BLOCK_GLASS_BREAK,                   vol(3.0f), 0.2f);
            world.playSound(frozenLoc, Sound.ENTITY_GENERIC_EXPLODE,              vol(2.0f), 0.5f);
            world.playSound(frozenLoc, Sound.ENTITY_WITHER_DEATH,                 vol(2.0f), 0.6f);
            // Six extra stare sounds at 0, 2, 4, 6, 8 and 10 ticks, each with a random pitch
            // between 0.3 and 0.8.
            for (int i = 0; i < 6; i++) {
                final int fi = i;
                Bukkit.getScheduler().runTaskLater(plugin, () ->
                    world.playSound(frozenLoc, Sound.ENTITY_ENDERMAN_STARE, vol(1.5f),
                        0.3f + (float)Math.random()*0.5f), fi * 2L);
            }
        } catch (Exception ex) { plugin.getLogger().warning("[FCE/snd] " + ex.getMessage()); }

        // === ENERGY BURST ===
        try {
            // 14 expanding shockwave rings
            for (int r = 1; r <= 14; r++) {
                // Ring r is drawn (r-1)*3 ticks from now, so rings 1 to 14 grow outward over ticks
                // 0 to 39.
                final int ri = r;
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    try {
                        ringAt(frozenLoc, ri, Particle.DRAGON_BREATH, 10, world);
                        ringAt(frozenLoc, ri, Particle.PORTAL,        12, world);
                        // The scaled radii are truncated to int, so for r = 1 the enchanted-hit
                        // and end-rod rings get radius 0 and all their points fall on the centre.
                        ringAt(frozenLoc, (int)(ri*0.7), Particle.ENCHANTED_HIT, 6, world);
                        ringAt(frozenLoc, (int)(ri*0.5), Particle.END_ROD,         4, world);
                    } catch (Exception ignored) {}
                }, (r-1) * 3L);
            }

            // 700 portal particles exploding
            for (int i = 0; i < 700; i++) {
                // Each particle gets an offset from a random yaw a, a pitch p between -90 and +90
                // degrees, and a scale s between 0.5 and 2.0.
                double a = Math.random()*Math.PI*2, p = (Math.random()-0.5)*Math.PI, s = 0.5+Math.random()*1.5;
                world.spawnParticle(Particle.PORTAL,
                    frozenLoc.getX(), frozenLoc.getY()+1, frozenLoc.getZ(), 1,
                    Math.cos(a)*Math.cos(p)*s, Math.sin(p)*s, Math.sin(a)*Math.cos(p)*s, 0);
            }
            // 500 dragon breath sparks
            for (int i = 0; i < 500; i++) {
                double a = Math.random()*Math.PI*2, p = (Math.random()-0.5)*Math.PI, s = 0.4+Math.random()*1.2;
                world.spawnParticle(Particle.DRAGON_BREATH,
                    frozenLoc.getX(), frozenLoc.getY()+1, frozenLoc.getZ(), 1,
                    Math.cos(a)*Math.cos(p)*s, Math.sin(p)*s, Math.sin(a)*Math.cos(p)*s, 0.04);
            }

            // Massive vertical column
            for (double fy = 30; fy >= 0; fy -= 0.5) {
                // A column from 30 blocks above the target down to its feet, one layer every 0.5
                // blocks, 61 layers in all.
                world.spawnParticle(Particle.DRAGON_BREATH, frozenLoc.getX(), frozenLoc.getY()+fy, frozenLoc.getZ(), 6, 0.4,0.1,0.4, 0.03);
                world.spawnParticle(Particle.PORTAL,        frozenLoc.getX(), frozenLoc.getY()+fy, frozenLoc.getZ(), 8, 0.3,0.05,0.3, 0);
            }

            // End rod shimmer
            world.spawnParticle(Particle.END_ROD, frozenLoc.getX(), frozenLoc.getY()+1, frozenLoc.getZ(), 80, 3.0,3.0,3.0, 0.5);
        } catch (Exception ex) { plugin.getLogger().warning("[FCE/burst] " + ex.getMessage()); }

        // Deal final hit
        // died is also true when a clone hit killed the target (a player may have respawned since)
        // or the target is invalid, for example after despawning. In that case no damage is
        // applied and no mark is given.
        if (!died && target.isValid()) died = TotemUtils.applyAbilityDamage(target, getFinalHitDamage());
        // Checked again after the hit, so a target no longer valid counts as erased even when
        // applyAbilityDamage returned false.
        if (!target.isValid()) died = true;

        if (died) {
            // Renderer failures are ignored so the messages below still go out.
            try { renderDeathExplosion(frozenLoc, world); } catch (Exception ignored) {}
            caster.sendMessage(ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "💀 TARGET ERASED!");
            Bukkit.broadcastMessage(
                ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "💀 " +
                plugin.getAnonymousName() + " was ERASED by " + plugin.getAnonymousName() +
                "'s Fracture Clone Execution!"
            );
        } else {
            // Only a valid target that survived the final hit and was still under this execution
            // reaches this branch.
            applyMark(caster, target);
        }
    }

    // =========================================================================
    // HELPERS — unfreeze/lock
    // =========================================================================

    private void unfreezeTarget(LivingEntity target, UUID targetId) {
        // Clears the frozen visual and removes the two effects applyFreeze added; an invalid
        // target is left alone.
        try {
            if (target != null && target.isValid()) {
                target.setFreezeTicks(0);
                target.removePotionEffect(PotionEffectType.SLOWNESS);
                target.removePotionEffect(PotionEffectType.MINING_FATIGUE);
            }
        } catch (Exception ex) { plugin.getLogger().warning("[FCE] unfreeze: " + ex.getMessage()); }
    }

    /**
     * Removes the task from the map before cancelling it, so a second call finds nothing and does
     * nothing.
     */
    private void stopLockTask(UUID targetId) {
        BukkitTask t = lockTasks.remove(targetId);
        if (t != null) try { t.cancel(); } catch (Exception ignored) {}
    }

    /** Clears all execution state for the pair and unfreezes the target if it is an online player. */
    private void abort(UUID casterId, UUID targetId) {
        // Every step is a removal or a cancel, so abort can run several times for the same pair,
        // as it does when a clone kill is followed by the Phase 2 end check.
        activeExecutions.remove(casterId);
        assaultLocked.remove(targetId);
        frozenPositions.remove(targetId);
        stopLockTask(targetId);
        // Bukkit.getPlayer returns only an online player, so a non-player target keeps its
        // slowness and mining fatigue until they run out.
        Player tp = Bukkit.getPlayer(targetId);
        if (tp != null) unfreezeTarget(tp, targetId);
    }

    /**
     * Amplifier 127 means level 128 of each effect. The three false flags turn off ambient,
     * particles and the effect icon, so the freeze shows only as the frozen visual.
     */
    private void applyFreeze(LivingEntity target, int ticks) {
        target.setFreezeTicks(ticks);
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,       ticks, 127, false, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, ticks, 127, false, false, false));
    }

    /**
     * Zeroing velocity each tick keeps knockback from adding up. A teleport happens only when the
     * target has drifted more than 0.1 blocks, a squared distance of 0.01.
     */
    private void lockPosition(LivingEntity target, Location frozenLoc) {
        target.setVelocity(new Vector(0, 0, 0));
        if (target.getLocation().distanceSquared(frozenLoc) > 0.01) target.teleport(frozenLoc);
    }

    /**
     * Applies the survivor's penalty effects and records the mark for getMarkMultiplier.
     */
    private void applyMark(Player caster, LivingEntity target) {
        // Seconds converted to ticks; the default 30 seconds gives 600 ticks for every effect.
        int dur = getMarkDurationSeconds() * 20;
        target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING,        dur, 0, false, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS,       dur, 0, false, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,       dur, 0, false, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS,       dur, 0, false, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, dur, 0, false, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER,         dur, 0, false, false, false));
        // Hunger uses amplifier 1, which is level II; the other effects are level I.
        target.addPotionEffect(new PotionEffect(PotionEffectType.HUNGER,         dur, 1, false, false, false));

        // The expiry is stored in milliseconds from the same setting as the effect durations, so
        // the mark and the effects end at about the same time.
        markedUntil.put(target.getUniqueId(), System.currentTimeMillis() + getMarkDurationSeconds() * 1000L);
        markCaster.put(target.getUniqueId(), caster.getUniqueId());

        if (target instanceof Player tp) {
            tp.sendMessage(ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "    ☠ YOU HAVE BEEN MARKED FOR ERASURE");
            tp.sendMessage(ChatColor.RED + "    " + plugin.getAnonymousName() +
                " deals +25% damage to you for " + getMarkDurationSeconds() + "s.");
        }
        caster.sendMessage(
            ChatColor.DARK_PURPLE + "✦ " + ChatColor.LIGHT_PURPLE + "Target Marked! " +
            ChatColor.GRAY + "+25% damage for " + ChatColor.YELLOW + getMarkDurationSeconds() + "s.");
        Bukkit.broadcastMessage(
            ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "☠ " + plugin.getAnonymousName() +
            ChatColor.LIGHT_PURPLE + " has been MARKED by " + ChatColor.WHITE +
            plugin.getAnonymousName() + ChatColor.LIGHT_PURPLE + "'s Fracture Clone Execution!");
    }

    // =========================================================================
    // PARTICLE RENDERERS
    // =========================================================================

    /** Dark humanoid fracture clone — eerie void-dragon body */
    private void renderCloneShape(Location loc, World world, double alpha) {
        // Alpha scales particle density; the int cast and the floor of 2 give m = 5 for alpha 1.0
        // and m = 2 for both 0.5 and 0.4.
        int m = (int) Math.max(2, alpha * 5);

        // Head — glowing skull of energy
        Location head = loc.clone().add(0, 1.75, 0);
        // Head particles are scattered on a sphere of radius 0.35 centred 1.75 blocks up, ten
        // points per unit of m.
        for (int i = 0; i < 10*m; i++) {
            double a = Math.random()*Math.PI*2, p2 = (Math.random()-0.5)*Math.PI, r = 0.35;
            world.spawnParticle(Particle.PORTAL,
                head.getX()+Math.cos(a)*Math.cos(p2)*r,
                head.getY()+Math.sin(p2)*r,
                head.getZ()+Math.sin(a)*Math.cos(p2)*r, 2, 0.03,0.03,0.03,0);
            world.spawnParticle(Particle.DRAGON_BREATH,
                head.getX()+Math.cos(a)*Math.cos(p2)*r,
                head.getY()+Math.sin(p2)*r,
                head.getZ()+Math.sin(a)*Math.cos(p2)*r, 1, 0.02,0.02,0.02,0.01);
        }
        // Torso
        for (double y = 0.8; y <= 1.5; y += 0.15) {
            world.spawnParticle(Particle.PORTAL, loc.getX(),loc.getY()+y,loc.getZ(), m+1, 0.12,0.04,0.12,0);
            world.spawnParticle(Particle.DRAGON_BREATH, loc.getX(),loc.getY()+y,loc.getZ(), m, 0.1,0.04,0.1,0.01);
        }
        // Arms
        for (double dx = -0.6; dx <= 0.6; dx += 0.15) {
            // Points within 0.2 blocks of the centre line are skipped, leaving that span to the
            // torso column.
            if (Math.abs(dx) < 0.2) continue;
            world.spawnParticle(Particle.PORTAL, loc.getX()+dx, loc.getY()+1.25, loc.getZ(), m, 0.04,0.04,0.04,0);
        }
        // Legs
        for (double y = 0.1; y <= 0.75; y += 0.15) {
            world.spawnParticle(Particle.PORTAL, loc.getX()+0.22,loc.getY()+y,loc.getZ(), m, 0.06,0.04,0.06,0);
            world.spawnParticle(Particle.PORTAL, loc.getX()-0.22,loc.getY()+y,loc.getZ(), m, 0.06,0.04,0.06,0);
        }
        // Energy corona
        world.spawnParticle(Particle.PORTAL,        loc.clone().add(0,1,0), 6*m, 0.3,0.7,0.3,0);
        world.spawnParticle(Particle.ENCHANTED_HIT, loc.clone().add(0,1,0), 3*m, 0.3,0.6,0.3,0.2);
    }

    /** Faint clone afterimages at random points around the center */
    private void renderAfterimages(Location center, World world) {
        for (int i = 0; i < 3; i++) {
            Location af = center.clone().add((Math.random()-0.5)*4, 0, (Math.random()-0.5)*4);
            try { renderCloneShape(af, world, 0.4); } catch (Exception ignored) {}
        }
    }

    /** Diagonal slash arc from clone position toward frozen target */
    private void renderSlash(Location target, Location clonePos, World world) {
        // Direction from the clone's chest height to the target's chest height.
        Vector dir = target.clone().add(0,1,0).toVector().subtract(clonePos.clone().add(0,1,0).toVector());
        // Guards normalize() against a near-zero vector when the clone stands on the target's
        // spot.
        if (dir.lengthSquared() < 0.001) return;
        dir.normalize();
        // Rotating the direction 90 degrees in the horizontal plane gives a sideways axis for the
        // slash width.
        Vector perp = new Vector(-dir.getZ(), 0, dir.getX()).normalize();

        // Dark slash arc — energy line from clone to target
        for (double d = 0; d < 3.5; d += 0.2) {
            // Points step from the target back toward the clone, 3.5 blocks in 0.2 steps. Each
            // point is widened to five samples across, and the height shifts by w*0.3 so the band
            // is tilted.
            Location pt = target.clone().add(0,1,0).subtract(dir.clone().multiply(d));
            for (double w = -0.5; w <= 0.5; w += 0.25) {
                world.spawnParticle(Particle.ENCHANTED_HIT,
                    pt.getX()+perp.getX()*w, pt.getY()+w*0.3, pt.getZ()+perp.getZ()*w,
                    3, 0.05,0.05,0.05, 0.25);
                world.spawnParticle(Particle.DRAGON_BREATH,
                    pt.getX()+perp.getX()*w, pt.getY()+w*0.3, pt.getZ()+perp.getZ()*w,
                    3, 0.05,0.05,0.05, 0.02);
                world.spawnParticle(Particle.PORTAL,
                    pt.getX()+perp.getX()*w, pt.getY()+w*0.3, pt.getZ()+perp.getZ()*w,
                    4, 0.05,0.05,0.05, 0);
            }
        }
        // Diagonal cross-streak across the target
        for (double d = 0; d < 2.5; d += 0.2) {
            // The streak starts 1.2 blocks to one side at 1.8 blocks up and moves toward the
            // centre while dropping; at d = 2.4 it reaches the centre line at about 1.08 blocks
            // up.
            Location pt = target.clone().add(perp.clone().multiply(1.2-d*0.5)).add(0,1.8-d*0.3,0);
            world.spawnParticle(Particle.PORTAL,   pt, 5, 0.08,0.08,0.08, 0);
            world.spawnParticle(Particle.END_ROD,  pt, 2, 0.05,0.05,0.05, 0.01);
        }
    }

    /**
     * Dark chaotic magic sigil — intensifies with parameter 'intense'.
     * Renders multiple magical circles in ancient/occult style.
     */
    private void renderSigil(Location center, int tick, boolean intense, World world) {
        // The intense variant used in Phase 2 draws 5 particles per ring point instead of 3.
        int mult = intense ? 5 : 3;

        // === Ring radii ===
        double outerR = 4.0;
        double midR   = 2.5;
        double gy = center.getY() + 0.1;

        // Large rotating outer ring
        int outerPts = 64;
        // 64 points on a 4-block ring, turning 0.04 radians per tick, with a portal accent on
        // every third point.
        for (int i = 0; i < outerPts; i++) {
            double a = ((double)i / outerPts) * Math.PI * 2 + tick * 0.04;
            double px = center.getX() + Math.cos(a) * outerR;
            double pz = center.getZ() + Math.sin(a) * outerR;
            world.spawnParticle(Particle.DRAGON_BREATH, px, gy, pz, mult, 0.05,0.02,0.05, 0.01);
            if (i % 3 == 0) world.spawnParticle(Particle.PORTAL, px, gy+0.1, pz, mult+1, 0.03,0.02,0.03,0);
        }

        // Mid ring — counter-rotating, tighter
        int midPts = 40;
        // 40 points on a 2.5-block ring turning the other way at 0.06 radians per tick.
        for (int i = 0; i < midPts; i++) {
            double a = ((double)i / midPts) * Math.PI * 2 - tick * 0.06;
            double px = center.getX() + Math.cos(a) * midR;
            double pz = center.getZ() + Math.sin(a) * midR;
            world.spawnParticle(Particle.PORTAL, px, gy, pz, 2, 0.03,0.02,0.03,0);
            world.spawnParticle(Particle.DRAGON_BREATH, px, gy, pz, 1, 0.03,0.02,0.03,0.01);
        }

        // 6 rotating radial spokes
        for (int spike = 0; spike < 6; spike++) {
            // Six spokes 60 degrees apart, turning 0.03 radians per tick, each drawn from 0.3 to
            // 5.5 blocks out.
            double sa = spike * (Math.PI / 3) + tick * 0.03;
            // Line from near the center to beyond the outer ring
            for (double r = 0.3; r < outerR + 1.5; r += 0.25) {
                world.spawnParticle(Particle.PORTAL,
                    center.getX() + Math.cos(sa) * r,
                    gy,
                    center.getZ() + Math.sin(sa) * r,
                    2, 0.02, 0.01, 0.02, 0);
            }
        }

        // Dense central crack — the parting point
        world.spawnParticle(Particle.DRAGON_BREATH, center.getX(), gy+0.2, center.getZ(), mult*4, 0.3,0.1,0.3, 0.02);
        world.spawnParticle(Particle.PORTAL,        center.getX(), gy+0.1, center.getZ(), mult*3, 0.2,0.05,0.2,0);

        // Random void pillars erupting at random points
        if (tick % 5 == 0) {
            // Every fifth tick one pillar appears at a random point inside the outer ring.
            double a = Math.random()*Math.PI*2, r = Math.random()*outerR;
            world.spawnParticle(Particle.PORTAL,
                center.getX()+Math.cos(a)*r, center.getY(), center.getZ()+Math.sin(a)*r, 5, 0.1,0.3,0.1,0);
        }
    }

    /**
     * Dragon silhouette built up as 'animTick' goes from 0 toward 40.
     * Hovers 10 blocks above the target and faces the caster.
     */
    private void renderDragonSilhouette(Location target, int animTick, World world, Player caster) {
        // The dragon forms above the target from particles
        double bx = target.getX(), by = target.getY() + 10.0, bz = target.getZ();
        // Angle in the horizontal plane from the target toward the caster's live position, read
        // each frame, so the dragon turns to follow the caster.
        double face = Math.atan2(caster.getLocation().getZ() - target.getZ(),
                                  caster.getLocation().getX() - target.getX());

        // Reveal ramp: 0→1 over 35 ticks
        double reveal = Math.min(1.0, animTick / 35.0);
        // Reveal climbs from 0 to 1 over 35 ticks and gates each body part; wingFlap swings
        // between -1.5 and 1.5 every 25 or so ticks.
        double wingFlap = Math.sin(animTick * 0.25) * 1.5;

        // BODY SPINE — revealed progressively
        double[] bodyX = {-8,-7,-6,-5,-4,-3,-2,-1,0,1,2,3};
        double[] bodyY = {-2.0,-1.5,-0.8,-0.2,0.2,0.5,0.7,0.8,0.8,0.8,0.7,0.5};
        // The spine shows a prefix of its 12 points that grows with reveal; at tick 10, reveal is
        // 0.286 and (int)(12 * 0.286) = 3 points are drawn.
        int maxBody = (int)(bodyX.length * reveal);

        // Spine points run along local x from -8 to 3, the side facing the caster after rot, with
        // the head ahead of them.
        for (int i = 0; i < maxBody; i++) {
            double[] w = rot(bodyX[i], bodyY[i], 0, face, bx, by, bz);
            spawnDragonPoint(world, w[0],w[1],w[2], animTick, i);
        }

        // HEAD — drawn once reveal passes 0.7
        if (reveal > 0.7) {
            // Neck + jaw
            double[][] hd = {{5,0},{6,-0.2},{7,-0.5},{7.5,-0.8}};
            // Neck and jaw points sit ahead of the spine at x 5 to 7.5, each thickened with breath
            // across local z from -0.4 to 0.4; they appear once reveal passes 0.7, from tick 25.
            for (double[] hp : hd) {
                double[] w = rot(hp[0],hp[1],0,face,bx,by,bz);
                spawnDragonPoint(world, w[0],w[1],w[2], animTick, 5);
                for (double dz = -0.4; dz <= 0.4; dz+=0.2) {
                    double[] wj = rot(hp[0],hp[1],dz,face,bx,by,bz);
                    world.spawnParticle(Particle.DRAGON_BREATH,wj[0],wj[1],wj[2], 2, 0.07,0.07,0.07,0.02);
                }
            }
            // Eyes
            double[] h1 = rot(6.5, 0.6, 0.4, face, bx, by, bz);
            double[] h2 = rot(6.5, 0.6,-0.4, face, bx, by, bz);
            world.spawnParticle(Particle.PORTAL, h1[0],h1[1],h1[2], 8, 0.1,0.2,0.1,0);
            world.spawnParticle(Particle.PORTAL, h2[0],h2[1],h2[2], 8, 0.1,0.2,0.1,0);
            world.spawnParticle(Particle.END_ROD,h1[0],h1[1]-0.5,h1[2],3,0.04,0.04,0.04,0.01);
        }

        // WINGS — largest part, revealed once reveal passes 0.4
        if (reveal > 0.4) {
            // Wing reveal rescales the 0.4 to 1.0 span of reveal to 0 to 1, so the wings grow from
            // about tick 15 and are complete at tick 35.
            double wRev = Math.min(1.0, (reveal-0.4)/0.6);
            double[][] wPts = {
                {0,0.8,0.8},{-0.5,1.5+wingFlap*0.3,2},{-1,2.5+wingFlap*0.6,3.5},
                {-1.5,3+wingFlap*0.8,5},{-2,2.8+wingFlap,6.5},{-2.5,2+wingFlap*0.7,7},
                {-2.5,1+wingFlap*0.4,6},{-2,0.5,4.5},{-1,0.6,3},{0,0.7,1.5}
            };
            // A prefix of the ten wing points is drawn, for example (int)(10 * 0.5) = 5 points
            // when the wing reveal is 0.5.
            int maxW = (int)(wPts.length * wRev);
            for (int i = 0; i < maxW; i++) {
                double[] wr = rot(wPts[i][0],wPts[i][1], wPts[i][2], face,bx,by,bz);
                // The left wing mirrors the right by negating local z; flap only raises y, so both
                // wings move together.
                double[] wl = rot(wPts[i][0],wPts[i][1],-wPts[i][2], face,bx,by,bz);
                spawnDragonPoint(world, wr[0],wr[1],wr[2], animTick, i);
                spawnDragonPoint(world, wl[0],wl[1],wl[2], animTick, i);
            }
        }

        // CENTRAL AURA glow — built from the core
        world.spawnParticle(Particle.DRAGON_BREATH, bx,by,bz, 8, 2, 1.5, 2, 0.03);
        world.spawnParticle(Particle.PORTAL,        bx,by,bz, 10, 2.5, 1.5, 2.5, 0);

        // Roar sound at key moments
        if (animTick == 5 || animTick == 15 || animTick == 28) {
            // The roar pitch rises with the tick: 0.5 at tick 5, 0.7 at tick 15 and 0.96 at tick
            // 28.
            world.playSound(target, Sound.ENTITY_ENDER_DRAGON_GROWL, vol(3.0f), 0.4f + animTick * 0.02f);
        }

        // Vertical breath columns near the target every 5 ticks
        if (animTick % 5 == 0 && reveal > 0.5) {
            // Columns start once reveal passes 0.5, from tick 18. Each is a random spot up to 3
            // blocks from the target, drawn from 0 to 7.5 blocks up in 16 layers.
            double fa = Math.random()*Math.PI*2, fd = Math.random()*3.0;
            for (double fy = 0; fy < 8; fy += 0.5) {
                world.spawnParticle(Particle.DRAGON_BREATH,
                    target.getX()+Math.cos(fa)*fd, target.getY()+fy, target.getZ()+Math.sin(fa)*fd,
                    3, 0.2,0.05,0.2,0.02);
            }
        }
    }

    /** Rotate local (lx, ly, lz) by yaw to world coords */
    private double[] rot(double lx, double ly, double lz,
                          double a, double wx, double wy, double wz) {
        // A yaw rotation about the vertical axis, then a shift to the world anchor. With a = pi/2,
        // local (1, 0, 0) maps to an offset of (0, 0, 1), so local +x always points toward the
        // caster.
        return new double[]{
            wx + lx*Math.cos(a) - lz*Math.sin(a),
            wy + ly,
            wz + lx*Math.sin(a) + lz*Math.cos(a)
        };
    }

    /**
     * The off argument shifts the tick pattern per point, so neighbouring points do not all get
     * their extra particles on the same tick: portal on every second step, enchanted hit every
     * fourth, end rod every sixth.
     */
    private void spawnDragonPoint(World w, double x, double y, double z, int tick, int off) {
        w.spawnParticle(Particle.DRAGON_BREATH, x,y,z, 4, 0.12,0.12,0.12, 0.02);
        if ((tick+off)%2==0) w.spawnParticle(Particle.PORTAL,        x,y,z, 5, 0.08,0.08,0.08,0);
        if ((tick+off)%4==0) w.spawnParticle(Particle.ENCHANTED_HIT, x,y,z, 2, 0.08,0.08,0.08, 0.1);
        if ((tick+off)%6==0) w.spawnParticle(Particle.END_ROD,       x,y,z, 1, 0.05,0.05,0.05, 0.01);
    }

    /** Death: particle explosion + huge dragon blast */
    private void renderDeathExplosion(Location loc, World world) {
        // Fifteen rings drawn every 2 ticks (0 to 28) plus 1600 scattered particles and a wide
        // end-rod flash; it runs only when the target counts as erased.
        world.playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, vol(3.0f), 0.3f);
        world.playSound(loc, Sound.BLOCK_GLASS_BREAK,            vol(3.0f), 0.2f);
        world.playSound(loc, Sound.ENTITY_ENDER_DRAGON_DEATH,    vol(3.0f), 0.5f);
        // Final dragon breath explosion at death
        for (int r = 1; r <= 15; r++) {
            // Ring r is drawn (r-1)*2 ticks from now, so this explosion grows faster than the
            // final-strike rings, which are 3 ticks apart.
            final int ri = r;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    ringAt(loc, ri, Particle.DRAGON_BREATH, 12, world);
                    ringAt(loc, ri, Particle.PORTAL,        15, world);
                    ringAt(loc, (int)(ri*0.7), Particle.ENCHANTED_HIT, 7, world);
                    ringAt(loc, (int)(ri*0.5), Particle.END_ROD,        5, world);
                } catch (Exception ignored) {}
            }, (r-1)*2L);
        }
        for (int i = 0; i < 1000; i++) {
            double a = Math.random()*Math.PI*2, p = (Math.random()-0.5)*Math.PI, s = 0.6+Math.random()*2;
            world.spawnParticle(Particle.PORTAL, loc.getX(),loc.getY()+1,loc.getZ(), 1,
                Math.cos(a)*Math.cos(p)*s, Math.sin(p)*s, Math.sin(a)*Math.cos(p)*s, 0);
        }
        for (int i = 0; i < 600; i++) {
            double a = Math.random()*Math.PI*2, p = (Math.random()-0.5)*Math.PI, s = 0.4+Math.random()*1.5;
            world.spawnParticle(Particle.DRAGON_BREATH, loc.getX(),loc.getY()+1,loc.getZ(), 1,
                Math.cos(a)*Math.cos(p)*s, Math.sin(p)*s, Math.sin(a)*Math.cos(p)*s, 0.04);
        }
        world.spawnParticle(Particle.END_ROD, loc.getX(),loc.getY()+1,loc.getZ(), 100, 5,5,5, 0.8);
    }

    /**
     * Spawn a burst of "reality crack" indicators — dark-energy streaks
     * radiating outward from the given location.
     */
    private void spawnCrackBurst(Location loc, World world) {
        // Each call spawns 20 enchanted-hit streaks with random sideways speeds of 0.15 to 0.55
        // and 12 portal wisps within a 2.5-block square.
        for (int i = 0; i < 20; i++) {
            double a = Math.random() * Math.PI * 2;
            double spd = 0.15 + Math.random() * 0.4;
            world.spawnParticle(Particle.ENCHANTED_HIT,
                loc.getX(), loc.getY()+Math.random()*1.5, loc.getZ(), 2,
                Math.cos(a)*spd, (Math.random()-0.3)*0.2, Math.sin(a)*spd, 0.05);
        }
        // Random void wisps
        for (int i = 0; i < 12; i++) {
            world.spawnParticle(Particle.PORTAL,
                loc.getX()+(Math.random()-0.5)*2.5,
                loc.getY()+Math.random()*2,
                loc.getZ()+(Math.random()-0.5)*2.5,
                3, 0, 0, 0, 0);
        }
    }

    private void ringAt(Location center, int radius, Particle p, int count, World world) {
        // Point count scales with radius but never drops below 16; radius 1 gives 16 points, 5
        // gives 40 and 14 gives 112, so rings of radius 2 and up keep about 0.79 blocks between
        // points.
        int pts = Math.max(16, radius * 8);
        for (int i = 0; i < pts; i++) {
            double a = ((double)i/pts)*Math.PI*2;
            world.spawnParticle(p, center.getX()+Math.cos(a)*radius, center.getY()+0.2,
                center.getZ()+Math.sin(a)*radius, count, 0.1,0.1,0.1,0.02);
        }
    }

    private void screenShake(Location center, World world, int radius) {
        for (Player p : world.getPlayers()) {
            // Only players in the same world and strictly within the radius hear it; radius 15
            // compares the squared distance against 225.
            if (p.getLocation().distanceSquared(center) < (long)radius*radius) {
                p.playSound(p.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, vol(0.5f), 1.8f);
                p.playSound(p.getLocation(), Sound.ENTITY_GENERIC_EXPLODE,        vol(0.3f), 0.7f);
            }
        }
    }

    // =========================================================================
    // CROSSHAIR TARGET
    // =========================================================================

    /** Nearest living entity within range lying close to the caster's line of sight. */
    private LivingEntity findCrosshairTarget(Player caster) {
        // Scores each nearby entity by projecting its point one block above the feet onto the
        // caster's look direction. Candidates must lie ahead within range and less than 2.5 blocks
        // from the sight line, and the one nearest along that line wins.
        Location eye = caster.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        int range = getTargetRange();
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : caster.getWorld().getNearbyEntities(eye, range, range, range)) {
            // Armor stands are LivingEntity in Bukkit and can be chosen. A target already under an
            // execution is passed over, since two sequences would share its freeze and lock.
            if (e.equals(caster) || !(e instanceof LivingEntity le) || activeExecutions.containsValue(e.getUniqueId())) continue;
            // Aiming at one block above the feet tests roughly the body centre instead of the
            // feet.
            Vector toE = e.getLocation().clone().add(0,1,0).toVector().subtract(eye.toVector());
            // along is the distance forward along the look direction; negative means behind the
            // caster.
            double along = toE.dot(dir);
            if (along < 0 || along > range) continue;
            // Perpendicular distance from the sight line: an entity 10 blocks ahead and 1.5 blocks
            // off axis has along = 10 and rayDist = 1.5, so it qualifies.
            double rayDist = toE.clone().subtract(dir.clone().multiply(along)).length();
            // The nearest along the sight line wins, not the closest to the crosshair; a mob 5
            // blocks ahead and 2 blocks off axis beats one 8 blocks ahead on the axis.
            if (rayDist < 2.5 && along < bestD) { best = le; bestD = along; }
        }
        return best;
    }

    // =========================================================================
    // CLEANUP
    // =========================================================================

    /** Drops expired marks once per second. */
    private void startCleanupTask() {
        // Runs every 20 ticks from the start, dropping expired marks and their caster entries
        // together so the two maps stay in step.
        cleanupTask = new BukkitRunnable() {
            @Override public void run() {
                long now = System.currentTimeMillis();
                markedUntil.entrySet().removeIf(e -> {
                    // Removing from markCaster inside removeIf is allowed because it is a
                    // different map from the one being iterated.
                    if (now > e.getValue()) { markCaster.remove(e.getKey()); return true; }
                    return false;
                });
            }
        }.runTaskTimer(plugin, 0, 20L);
    }

    /**
     * Stops the cleanup timer, lock tasks and freezes and empties every map; the cooldown map is
     * left as it is.
     */
    public void cancelAll() {
        if (cleanupTask != null) cleanupTask.cancel();
        // Iterates over a copy of the keys; only targets that are online players get their effects
        // removed.
        for (UUID targetId : new HashSet<>(frozenPositions.keySet())) {
            stopLockTask(targetId);
            Player tp = Bukkit.getPlayer(targetId);
            if (tp != null) unfreezeTarget(tp, targetId);
        }
        frozenPositions.clear();
        assaultLocked.clear();
        activeExecutions.clear();
        // Cancels any lock task still registered whose target is no longer in frozenPositions, for
        // example one that already cancelled itself after its target became invalid.
        for (BukkitTask t : new ArrayList<>(lockTasks.values())) {
            try { t.cancel(); } catch (Exception ignored) {}
        }
        lockTasks.clear();
        markedUntil.clear();
        markCaster.clear();
    }
}
