/*
 * Checks the rules tied to the tagged egg and to a player's protection. Only the tagged egg
 * announces a pickup and refuses to be placed. Lethal damage is stopped by a totem or by the
 * nodeath flag. Without the egg, the swap and use keys behave as usual. Each test starts with
 * Steve holding the tagged egg, Alex 5 blocks away, Bob 30 blocks away and an empty log.
 */
package TeldaRix.dragonAbilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import TeldaRix.dragonAbilities.util.DragonEggItem;

/** Jobs 10 (protection), 13, 14, 15 and 16: the egg's rules and what guards a player. */
class EggRulesTest extends ServerTestBase {

    @BeforeEach
    void players() throws InterruptedException {
        // Steve keeps the default facing, towards +Z, so Alex at 0 64 5 lies in Reality Rip's path
        // and Bob at 30 64 0 does not.
        run("join Steve", "join Alex 0 64 5", "join Bob 30 64 0", "egg give Steve");
        log.clear();
    }

    @Test
    void pickingUpTheEggIsAnnouncedButAPlainEggIsNot() throws InterruptedException {
        // Dropping and picking up the tagged egg sends the anonymous broadcast exactly once.
        run("drop Steve", "pickup Alex");
        assertTrue(DragonEggItem.isDragonEgg(plugin, player("Alex").getInventory().getItemInMainHand()));
        assertEquals(1, count("[broadcast] [ ⚡ Unknown Player HAS OBTAINED THE DRAGON EGG ⚡ ]"));
        // Picking up a plain egg must add nothing, so the count of any line with the obtained text
        // stays at that single broadcast.
        run("give Bob dragon_egg", "drop Bob", "pickup Steve");
        assertEquals(Material.DRAGON_EGG, player("Steve").getInventory().getItemInMainHand().getType());
        assertEquals(1, count("HAS OBTAINED THE DRAGON EGG"));
    }

    @Test
    void theEggCannotBePlacedButAPlainEggCan() throws InterruptedException {
        // Steve's placement is cancelled, leaving air at his feet and the egg in his hand, while
        // Alex's plain egg is placed.
        run("place Steve", "give Alex dragon_egg", "place Alex");
        assertTrue(logged("[to Steve] ✖ The Dragon Egg cannot be placed"));
        assertEquals(Material.AIR, player("Steve").getLocation().getBlock().getType());
        assertEquals(Material.DRAGON_EGG, player("Steve").getInventory().getItemInMainHand().getType());
        assertEquals(Material.DRAGON_EGG, player("Alex").getLocation().getBlock().getType());
    }

    @Test
    void totemSavesFromLethalAbilityDamage() throws InterruptedException {
        set("reality-rip.true-damage", 25.0);
        // A true damage of 25 exceeds Alex's 20 health, so the totem in Alex's main hand is used
        // up. Alex is left at 1 health with absorption, regeneration and fire resistance. Health
        // is read only after three ticks.
        run("give Alex totem_of_undying", "as Steve egg ability 2");
        server.tick(3);
        Player alex = player("Alex");
        assertEquals(1, alex.getHealth());
        assertEquals(Material.AIR, alex.getInventory().getItemInMainHand().getType());
        for (PotionEffectType type : new PotionEffectType[] {PotionEffectType.ABSORPTION, PotionEffectType.REGENERATION, PotionEffectType.FIRE_RESISTANCE})
            assertNotNull(alex.getPotionEffect(type));
    }

    @Test
    void noDeathLeavesOneHealthAfterLethalAbilityDamageAndLethalHits() throws InterruptedException {
        set("reality-rip.true-damage", 25.0);
        // Both damage paths are covered. Alex takes the blade's 25, and Bob, outside the blade's
        // path, takes a direct hit of 50. With nodeath, each is left at 1 health and Alex stays
        // valid.
        run("egg nodeath Alex", "egg nodeath Bob", "as Steve egg ability 2", "attack Steve Bob 50");
        server.tick(3);
        assertEquals(1, player("Alex").getHealth());
        assertEquals(1, player("Bob").getHealth());
        assertTrue(player("Alex").isValid());
    }

    @Test
    void withoutTheEggSwapAndRightClickWorkAsUsual() throws InterruptedException {
        // Bob holds no tagged egg, so the plugin must leave these keys alone. The swap moves the
        // pearl to the off hand, and the use lines for both items appear.
        run("give Bob ender_pearl", "give Bob totem_of_undying", "swap Bob", "use Bob");
        assertEquals(Material.TOTEM_OF_UNDYING, player("Bob").getInventory().getItemInMainHand().getType());
        assertEquals(Material.ENDER_PEARL, player("Bob").getInventory().getItemInOffHand().getType());
        assertTrue(logged("Bob used ENDER_PEARL"));
        assertTrue(logged("Bob used TOTEM_OF_UNDYING"));
    }
}
