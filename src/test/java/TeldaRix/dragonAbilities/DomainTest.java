/*
 * Checks Dragon's Domain, which is cast by swapping hands while holding the tagged egg. Players
 * near the caster, and the caster too, are moved to 3000.5 200 3000.5 and put in adventure mode
 * with darkness, slowness and mining fatigue. When the Domain ends, each is sent back to where
 * they were taken from, in their old mode. The tests also cover the caster-only damage multiplier
 * against the Fracture Clone mark, a second Domain catching a player who is already held, players
 * leaving mid-Domain, and plugin disable. Time advances only through server.tick, so every wait is
 * an explicit tick count.
 */
package TeldaRix.dragonAbilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Job 8: Dragon's Domain, its multiplier against the Fracture Clone mark, and the release on a second capture, a quit and onDisable. */
class DomainTest extends ServerTestBase {

    /**
     * Compares each coordinate within 1e-9, since locations hold doubles such as the block-centred
     * 3000.5.
     */
    private static void assertAt(double x, double y, double z, Location l) {
        assertEquals(x, l.getX(), 1e-9);
        assertEquals(y, l.getY(), 1e-9);
        assertEquals(z, l.getZ(), 1e-9);
    }

    @Test
    void locksNearbyPlayersInTheDomainAndReturnsThem() throws InterruptedException {
        // Alex at 5 blocks and Bob at 15 are inside the capture range, while Carl at 30 is outside
        // it. Alex gets a plain dragon egg so there is something to try to place inside the
        // Domain.
        run("join Steve", "join Alex 5 64 0", "join Bob 0 64 15", "join Carl 30 64 0", "give Alex dragon_egg", "egg give Steve");
        Player alex = player("Alex"), bob = player("Bob");
        // Creative is set so the test can see Alex's original mode come back, rather than the
        // default survival.
        alex.setGameMode(GameMode.CREATIVE);
        run("swap Steve");
        assertAt(3000.5, 200, 3000.5, alex.getLocation());
        assertAt(3000.5, 200, 3000.5, bob.getLocation());
        assertAt(30, 64, 0, player("Carl").getLocation());
        assertEquals(GameMode.ADVENTURE, alex.getGameMode());
        for (PotionEffectType type : new PotionEffectType[] {PotionEffectType.DARKNESS, PotionEffectType.SLOWNESS, PotionEffectType.MINING_FATIGUE})
            assertNotNull(alex.getPotionEffect(type));
        assertEquals(Material.DRAGON_EGG, player("Steve").getInventory().getItemInMainHand().getType());

        // The caster is checked after five ticks, and by then stands at the same centre as the
        // targets.
        server.tick(5);
        assertAt(3000.5, 200, 3000.5, player("Steve").getLocation());
        // Inside the Domain, placing the plain egg is refused. Alex loses 5 health from two hits
        // of 2: Bob's 2, plus Steve's 2 raised to 3 by the caster's multiplier. Alex's hit of 2 on
        // Steve stays 2, leaving Steve at 18. The last swap is refused because a Domain is already
        // running.
        run("place Alex", "attack Steve Alex 2", "attack Bob Alex 2", "attack Alex Steve 2", "swap Steve");
        assertTrue(logged("[to Alex] You cannot build inside the Dragon's Domain!"));
        assertEquals(Material.AIR, alex.getLocation().getBlock().getType());
        assertEquals(15, alex.getHealth());
        assertEquals(18, player("Steve").getHealth());
        assertTrue(logged("[to Steve] Dragon's Domain is already active!"));

        // Four hundred ticks outlast the Domain. Each captured player returns to the spot they
        // were taken from, with their old mode and without darkness.
        server.tick(400);
        assertAt(5, 64, 0, alex.getLocation());
        assertAt(0, 64, 0, player("Steve").getLocation());
        assertEquals(GameMode.CREATIVE, alex.getGameMode());
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertNull(alex.getPotionEffect(PotionEffectType.DARKNESS));
        // Once the Domain has ended, the cooldown refuses the new cast instead of the active
        // check.
        run("swap Steve");
        assertTrue(logged("[to Steve] ✖ Dragon's Domain on cooldown!"));
    }

    @Test
    void aSecondDomainKeepsTheFirstCapturesReturnPoint() throws InterruptedException {
        // Alex stands 9.5 blocks from the centre, so Alex's Domain catches Bob, who is already
        // held there by Steve's. The test expects Bob's first return point, 0 64 15, to survive
        // rather than be replaced by the centre.
        run("join Steve", "join Bob 0 64 15", "join Alex 3000 200 3010", "egg give Steve", "egg give Alex", "swap Steve", "swap Alex");
        server.tick(401);
        assertAt(0, 64, 15, player("Bob").getLocation());
        assertEquals(GameMode.SURVIVAL, player("Bob").getGameMode());
    }

    @Test
    void aTargetOrCasterWhoLeavesIsPutBackBeforeGoingOffline() throws InterruptedException {
        run("join Steve", "join Alex 5 64 0", "join Bob 0 64 15", "egg give Steve", "swap Steve");
        server.tick(5);
        // A target, then the caster, quit and rejoin. Each comes back at their own return point,
        // and the caster leaving also ends the Domain for Bob.
        run("quit Alex", "quit Steve", "join Alex", "join Steve");
        assertAt(5, 64, 0, player("Alex").getLocation());
        assertEquals(GameMode.SURVIVAL, player("Alex").getGameMode());
        assertAt(0, 64, 0, player("Steve").getLocation());
        assertAt(0, 64, 15, player("Bob").getLocation());
        assertTrue(logged("DRAGON'S DOMAIN HAS COLLAPSED"));
    }

    @Test
    void noCooldownLetsANewDomainStartOnlyAfterTheLastOneEnds() throws InterruptedException {
        set("dragons-domain.cooldown", 0);
        // With cooldown 0, only the active check can refuse the second swap. After 400 ticks the
        // Domain is over, so the third swap starts a new one, giving two activation lines.
        run("join Steve", "egg give Steve", "swap Steve", "swap Steve");
        assertTrue(logged("[to Steve] Dragon's Domain is already active!"));
        server.tick(400);
        run("swap Steve");
        assertEquals(2, count("DRAGON'S DOMAIN: EXILE ACTIVATED"));
    }

    @Test
    void largerOfDomainAndMarkMultipliersWinsForTheirOwnCasterOnly() throws InterruptedException {
        set("fracture-clone.clone-damage-per-hit", 0.0);
        set("fracture-clone.final-hit-damage", 0.0);
        // Yaw -90 turns Steve towards +X, so Alex at 10 is the lock-on target. With both clone
        // damages at 0, Alex survives the clone phase and is marked.
        run("join Steve", "join Alex 10 64 0", "join Bob 0 64 5", "egg give Steve", "tp Steve 0 64 0 -90 0", "sneak Steve", "swap Steve");
        server.tick(250);
        assertTrue(logged("[to Steve] ✦ Target Marked!"));
        Player alex = player("Alex");
        // The mark raises Steve's 4 to 5 (times 1.25), while Bob's 4 stays 4, so Alex goes from 20
        // to 11.
        run("attack Steve Alex 4", "attack Bob Alex 4");
        assertEquals(11, alex.getHealth());

        // The second sneak line makes this swap cast the Domain. With both bonuses on Steve, the
        // larger one wins: 4 times 1.5 is 6, taking Alex from 11 to 5.
        run("sneak Steve", "swap Steve");
        server.tick(5);
        run("attack Steve Alex 4");
        assertEquals(5, alex.getHealth());
        set("dragons-domain.damage-multiplier", 1.1);
        // With the Domain multiplier lowered to 1.1, the mark's 1.25 is now the larger, so 4
        // becomes 5 and Alex falls from 5 to 0.
        run("attack Steve Alex 4");
        assertEquals(0, alex.getHealth());
    }

    @Test
    void disableReleasesARunningDomainAndTimeFracture() throws InterruptedException {
        // Time Fracture reaches Bob at 25 blocks, beyond the Domain's reach, while the Domain
        // captures Alex at 10.
        run("join Steve", "join Alex 10 64 0", "join Bob 25 64 0", "egg give Steve", "as Steve egg ability 1", "swap Steve");
        Player alex = player("Alex"), bob = player("Bob");
        assertEquals(GameMode.ADVENTURE, alex.getGameMode());
        assertNotNull(bob.getPotionEffect(PotionEffectType.SLOWNESS));
        // Disable must undo both effects together. Alex is put back and restored, Bob's slowness
        // is removed, and the time-resumes broadcast is sent.
        server.disable();
        assertAt(10, 64, 0, alex.getLocation());
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertNull(alex.getPotionEffect(PotionEffectType.DARKNESS));
        assertNull(bob.getPotionEffect(PotionEffectType.SLOWNESS));
        assertTrue(logged("TIME RESUMES"));
    }
}
