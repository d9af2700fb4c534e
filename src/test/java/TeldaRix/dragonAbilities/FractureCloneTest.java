/*
 * Checks Fracture Clone Execution, which is cast by sneaking and swapping hands with the tagged
 * egg. It locks onto the nearest target within 25 blocks in the caster's gaze, freezes it, strikes
 * it through a clone phase and a final hit, and marks a survivor with glowing and wither. The
 * cooldown starts only once a target is found. Most tests face Steve towards +X with yaw -90.
 */
package TeldaRix.dragonAbilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Job 9: Fracture Clone Execution (sneak + F). */
class FractureCloneTest extends ServerTestBase {

    @Test
    void freezesTheNearestTargetInSightThenClonesAndFinalHitEraseIt() throws InterruptedException {
        set("fracture-clone.clone-damage-per-hit", 1.0);
        // The zombie at 6 is nearer than Alex at 10 along Steve's gaze, and the second zombie at
        // -6 is behind Steve, so only the first should be locked on.
        run("join Steve", "join Alex 10 64 0", "egg give Steve", "tp Steve 0 64 0 -90 0");
        LivingEntity zombie = summon("zombie 6 64 1");
        LivingEntity behind = summon("zombie -6 64 0");
        run("sneak Steve", "swap Steve");
        server.tick(20);
        // A teleport during the freeze is undone on the next tick, and slowness 127 marks the
        // lock. At tick 21 the clones have not struck yet, so health is still 20.
        zombie.teleport(new Location(server.getWorld(), 7, 64, 7));
        server.tick(1);
        assertEquals(6, zombie.getLocation().getX(), 1e-9);
        assertEquals(127, zombie.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertEquals(20, zombie.getHealth());

        // By 251 ticks the clone phase and final hit have erased the zombie, while Alex and the
        // zombie behind Steve are untouched.
        server.tick(230);
        assertTrue(logged("[to Steve] 💀 TARGET ERASED!"));
        assertFalse(zombie.isValid());
        assertEquals(20, player("Alex").getHealth());
        assertEquals(20, behind.getHealth());
        run("swap Steve");
        assertTrue(logged("[to Steve] ✖ Fracture Clone Execution on cooldown!"));
    }

    @Test
    void survivorIsMarkedAndCannotPearlDuringTheClonePhase() throws InterruptedException {
        // Alex has nodeath, so the clones leave 1 health and Alex is marked instead of killed. The
        // pearl and cobweb show which items the fracture blocks.
        run("join Steve", "join Alex 10 64 0", "egg nodeath Alex", "give Alex ender_pearl", "give Alex cobweb",
                "egg give Steve", "tp Steve 0 64 0 -90 0", "sneak Steve", "swap Steve");
        Player alex = player("Alex");
        // At 110 ticks the clone phase is running. The pearl is refused with the FRACTURED reply,
        // while the cobweb, unlike under Reality Rip's silence, is still allowed.
        server.tick(110);
        run("use Alex");
        assertTrue(logged("[to Alex] ✖ FRACTURED!"));
        assertFalse(logged("Alex used ENDER_PEARL"));
        assertTrue(logged("Alex used COBWEB"));

        // At 250 ticks the mark is on: glowing, plus wither of 600 ticks within 20 of slack, and
        // an anonymous broadcast. Pearls then work again.
        server.tick(140);
        assertEquals(1, alex.getHealth());
        assertNotNull(alex.getPotionEffect(PotionEffectType.GLOWING));
        assertEquals(600, alex.getPotionEffect(PotionEffectType.WITHER).getDuration(), 20);
        assertTrue(logged("[broadcast] ☠ Unknown Player has been MARKED"));
        run("use Alex");
        assertTrue(logged("Alex used ENDER_PEARL"));
    }

    @Test
    void aPlayerKilledByTheClonesIsNotStruckAgainAfterRespawning() throws InterruptedException {
        // Without nodeath, Alex dies in the clone phase. After 260 ticks Alex has respawned at
        // spawn with full health, and the final hit must neither strike nor mark the respawned
        // player.
        run("join Steve", "join Alex 10 64 0", "egg give Steve", "tp Steve 0 64 0 -90 0", "sneak Steve", "swap Steve");
        Player alex = player("Alex");
        server.tick(260);
        assertTrue(logged("Alex respawned"));
        assertEquals(20, alex.getHealth());
        assertEquals(0, alex.getLocation().getX(), 1e-9);
        assertNull(alex.getPotionEffect(PotionEffectType.GLOWING));
        assertFalse(logged("FINAL ERASURE"));
    }

    @Test
    void noTargetInSightStartsNoCooldown() throws InterruptedException {
        // Yaw 90 faces -X, away from Alex, so both swaps find no target. The second gets the same
        // reply rather than a cooldown one, and turning back to yaw -90 lets the cast succeed.
        run("join Steve", "join Alex 10 64 0", "egg give Steve", "tp Steve 0 64 0 90 0", "sneak Steve", "swap Steve", "swap Steve");
        assertEquals(2, count("[to Steve] ✖ No valid target within 25 blocks!"));
        run("tp Steve 0 64 0 -90 0", "swap Steve");
        assertTrue(logged("FRACTURE CLONE EXECUTION! Lock-on acquired!"));
    }
}
