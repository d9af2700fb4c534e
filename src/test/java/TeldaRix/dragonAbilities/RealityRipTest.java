/*
 * Checks Reality Rip, cast with /egg ability 2. A blade travels from the caster, hits each living
 * entity in its path once, silences players it hits, and leaves a rift that keeps dealing damage.
 * The silence blocks ender pearls, wind charges and cobwebs, and only for the silenced player.
 */
package TeldaRix.dragonAbilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 6: Reality Rip's blade, rift and silence. */
class RealityRipTest extends ServerTestBase {

    @Test
    void bladeHitsEachEntityOnceSilencesAndLeavesARift() throws InterruptedException {
        set("reality-rip.rift-damage-per-second", 0.0);
        // Steve keeps the default facing, towards +Z, so Alex at 2 64 6 and the zombie at -3 64 12
        // are on the blade's path and the cow at 20 64 40 is not.
        run("join Steve", "join Alex 2 64 6", "egg give Steve");
        LivingEntity zombie = summon("zombie -3 64 12");
        LivingEntity cow = summon("cow 20 64 40");
        Player alex = player("Alex"), steve = player("Steve");
        run("as Steve egg ability 2");
        // After 45 ticks, with rift damage at 0, each entity hit has lost 12 exactly once, going
        // from 20 to 8. The caster takes nothing.
        server.tick(45);
        assertEquals(8, alex.getHealth());
        assertEquals(8, zombie.getHealth());
        assertEquals(20, cow.getHealth());
        assertEquals(20, steve.getHealth());
        assertTrue(logged("[to Alex] ✖ YOU ARE SILENCED!"));

        set("reality-rip.rift-damage-per-second", 2.0);
        // With the rift at 2 per second, 20 ticks take Alex from 8 to 6 while Steve stays whole.
        server.tick(20);
        assertEquals(6, alex.getHealth());
        assertEquals(20, steve.getHealth());

        run("as Steve egg ability 2");
        assertTrue(logged("[to Steve] ✖ Reality Rip on cooldown!"));
    }

    @Test
    void silenceBlocksPearlsWindChargesAndCobwebsOnly() throws InterruptedException {
        run("join Steve", "join Alex 0 64 5", "join Bob 30 64 0", "egg give Steve", "as Steve egg ability 2");
        server.tick(5);
        for (String item : new String[] {"ender_pearl", "wind_charge", "cobweb"}) {
            // Only Alex, at 5 blocks, is silenced, so Bob uses each item. Emptying both main hands
            // clears the way for the next item.
            run("give Alex " + item, "give Bob " + item, "use Alex", "use Bob");
            player("Alex").getInventory().setItemInMainHand(null);
            player("Bob").getInventory().setItemInMainHand(null);
        }
        assertEquals(3, count("[to Alex] ✖ SILENCED!"));
        assertFalse(logged("Alex used"));
        assertEquals(3, count("Bob used"));
        // A totem is not on the blocked list, so the silence lets it through.
        run("give Alex totem_of_undying", "use Alex");
        assertTrue(logged("Alex used TOTEM_OF_UNDYING"));
    }
}
