/*
 * Checks Void Pulse, cast with /egg ability 3. It strikes living entities around the caster at
 * once and on later pulses, applies wither, and pulls them towards the caster, sparing the caster.
 * The cast then starts a cooldown.
 */
package TeldaRix.dragonAbilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Job 7: Void Pulse's seven pulses. */
class VoidPulseTest extends ServerTestBase {

    @Test
    void pulsesDamageWitherAndPullIn() throws InterruptedException {
        run("join Steve", "join Alex 4 64 0", "egg give Steve");
        // Alex at 4 on +X and the zombie at 3 on +Z let the pull be read as a negative velocity on
        // each axis.
        LivingEntity zombie = summon("zombie 0 64 3");
        Player alex = player("Alex");
        run("as Steve egg ability 3");
        // The first pulse lands at once, taking both from 20 to 14.
        assertEquals(14, alex.getHealth());
        assertEquals(14, zombie.getHealth());
        assertNotNull(alex.getPotionEffect(PotionEffectType.WITHER));
        assertNotNull(zombie.getPotionEffect(PotionEffectType.WITHER));
        assertTrue(alex.getVelocity().getX() < -1);
        assertTrue(zombie.getVelocity().getZ() < -1);
        assertEquals(20, player("Steve").getHealth());

        // Later pulses and wither bring the zombie to 10 after 20 ticks and to 8 after 40, while
        // the pull has drawn Alex inside x 2.
        server.tick(20);
        assertEquals(10, zombie.getHealth());
        server.tick(20);
        assertEquals(8, zombie.getHealth());
        assertTrue(alex.getLocation().getX() < 2);
        // By 120 ticks, both the zombie and Alex have died.
        server.tick(80);
        assertFalse(zombie.isValid());
        assertTrue(logged("Alex died"));

        run("as Steve egg ability 3");
        assertTrue(logged("[to Steve] ✖ Void Pulse on cooldown!"));
    }
}
