/*
 * Checks Time Fracture, cast with /egg ability 1. Living entities within range, but not the
 * caster, get slowness 127 and are held in place, and projectiles stop. After 200 ticks a
 * broadcast ends it and motion returns. While it runs, the caster can blink along the gaze with a
 * limited number of charges.
 */
package TeldaRix.dragonAbilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Jobs 4 and 5: Time Fracture and its blink. */
class TimeFractureTest extends ServerTestBase {

    @Test
    void freezesEverythingInRangeThenReleasesIt() throws InterruptedException {
        run("join Steve", "join Alex 5 64 0", "egg give Steve");
        // Alex at 5 and this zombie at 10 are within range; the zombie at 40 is not.
        LivingEntity zombie = summon("zombie 0 64 10");
        LivingEntity far = summon("zombie 40 64 0");
        // The arrow line gives a position and then a velocity of 0.5 along +Z.
        Entity arrow = summon("arrow 3 65 3 0 0 0.5");
        Player alex = player("Alex");
        run("as Steve egg ability 1");
        assertEquals(127, alex.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertEquals(127, zombie.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertNull(far.getPotionEffect(PotionEffectType.SLOWNESS));
        assertNull(player("Steve").getPotionEffect(PotionEffectType.SLOWNESS));

        server.tick(10);
        // A teleport of a frozen player is undone within one tick, and the frozen arrow stays at z
        // 3.
        alex.teleport(new Location(server.getWorld(), 8, 64, 0));
        server.tick(1);
        assertEquals(5, alex.getLocation().getX(), 1e-9);
        assertEquals(3, arrow.getLocation().getZ(), 1e-9);

        run("as Steve egg ability 1");
        assertTrue(logged("[to Steve] ✖ Time Fracture on cooldown!"));

        // 10 + 1 + 190 = 201 ticks passes the 200-tick run, which is the default ten seconds. The
        // slowness is gone, and two ticks later the arrow has its 0.5 back and has moved past z 4.
        server.tick(190);
        assertTrue(logged("[broadcast] 💥 TIME RESUMES!"));
        assertNull(alex.getPotionEffect(PotionEffectType.SLOWNESS));
        assertNull(zombie.getPotionEffect(PotionEffectType.SLOWNESS));
        server.tick(2);
        assertEquals(0.5, arrow.getVelocity().getZ(), 1e-9);
        assertTrue(arrow.getLocation().getZ() > 4);
    }

    @Test
    void alreadyActiveGuardWhenTheCooldownIsOver() throws InterruptedException {
        set("time-fracture.cooldown", 0);
        // With cooldown 0, the second cast is refused by the active check. After 201 ticks the
        // fracture has ended, so a new cast gives a second TIME FRACTURE line.
        run("join Steve", "egg give Steve", "as Steve egg ability 1", "as Steve egg ability 1");
        assertTrue(logged("[to Steve] Time Fracture is already active!"));
        server.tick(201);
        run("as Steve egg ability 1");
        assertEquals(2, count("TIME FRACTURE"));
    }

    @Test
    void blinkMovesAlongTheGazeAndStopsBeforeAWall() throws InterruptedException {
        // Alex places a plain egg at 50 65 0 as a wall in Steve's path, then moves away, and Steve
        // faces +X. A use before casting must not blink.
        run("join Steve", "join Alex 50 65 0", "give Alex dragon_egg", "place Alex", "tp Alex 0 64 30",
                "egg give Steve", "tp Steve 0 64 0 -90 0", "use Steve");
        assertEquals(0, player("Steve").getLocation().getX(), 1e-9);

        run("as Steve egg ability 1", "use Steve");
        // With the default 3 charges, the first blink covers the full 40 blocks and the second
        // stops at 49.5, half a block short of the egg. The third, already against the wall, still
        // spends a charge, and the fourth is refused.
        assertEquals(40, player("Steve").getLocation().getX(), 1e-9);
        assertTrue(logged("[to Steve] ⚡ Blink! Charges remaining: 2"));
        run("use Steve");
        assertEquals(49.5, player("Steve").getLocation().getX(), 1e-9);
        run("use Steve", "use Steve");
        assertTrue(logged("Charges remaining: 0"));
        assertTrue(logged("[to Steve] ✖ No blink charges remaining!"));
        assertEquals(49.5, player("Steve").getLocation().getX(), 1e-9);
    }
}
