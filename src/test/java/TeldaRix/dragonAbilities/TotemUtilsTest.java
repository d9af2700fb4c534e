/*
 * Calls TotemUtils.applyAbilityDamage directly to pin down its rule. Absorption is used first,
 * then health. When health would reach zero, a held totem is used up; failing that, the nodeath
 * flag keeps 1 health; otherwise the entity dies. The result is true when the target died.
 */
package TeldaRix.dragonAbilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import TeldaRix.dragonAbilities.util.TotemUtils;

/** The damage rule every ability rests on: absorption, then health, then a totem or no-death. */
class TotemUtilsTest extends ServerTestBase {
    private Player alex;

    @BeforeEach
    void alex() throws InterruptedException {
        run("join Alex");
        alex = player("Alex");
    }

    @Test
    void absorptionIsDrainedFirst() {
        // Damage 10 against 4 absorption clears the absorption and takes the other 6 from health,
        // 20 to 14. Damage 4 against 10 absorption leaves 6 absorption and health untouched.
        alex.setAbsorptionAmount(4);
        assertFalse(TotemUtils.applyAbilityDamage(alex, 10));
        assertEquals(0, alex.getAbsorptionAmount());
        assertEquals(14, alex.getHealth());
        alex.setAbsorptionAmount(10);
        assertFalse(TotemUtils.applyAbilityDamage(alex, 4));
        assertEquals(6, alex.getAbsorptionAmount());
        assertEquals(14, alex.getHealth());
    }

    @Test
    void damageDownToExactlyZeroIsFatal() throws InterruptedException {
        LivingEntity zombie = summon("zombie 3 64 0");
        // Health 6 minus damage 6 ends at exactly zero, which counts as a kill and returns true.
        zombie.setHealth(6);
        assertTrue(TotemUtils.applyAbilityDamage(zombie, 6));
        assertFalse(zombie.isValid());
    }

    @Test
    void zeroDamageDoesNothing() {
        // Zero damage returns false and leaves absorption and health as they were.
        alex.setAbsorptionAmount(2);
        assertFalse(TotemUtils.applyAbilityDamage(alex, 0));
        assertEquals(2, alex.getAbsorptionAmount());
        assertEquals(20, alex.getHealth());
    }

    @Test
    void totemInTheOffHandIsUsedUp() throws InterruptedException {
        // With the egg in the main hand, the totem found is the off-hand one. It is used up and
        // the egg stays.
        run("egg give Alex", "give Alex totem_of_undying");
        assertFalse(TotemUtils.applyAbilityDamage(alex, 30));
        assertEquals(1, alex.getHealth());
        assertEquals(Material.AIR, alex.getInventory().getItemInOffHand().getType());
        assertEquals(Material.DRAGON_EGG, alex.getInventory().getItemInMainHand().getType());
    }

    @Test
    void aStackOfTotemsLosesOne() throws InterruptedException {
        // A stack of three totems becomes two after one save.
        run("give Alex totem_of_undying 3");
        TotemUtils.applyAbilityDamage(alex, 30);
        ItemStack main = alex.getInventory().getItemInMainHand();
        assertEquals(Material.TOTEM_OF_UNDYING, main.getType());
        assertEquals(2, main.getAmount());
    }

    @Test
    void noDeathKeepsHalfAHeartButATotemPopsFirst() throws InterruptedException {
        // Nodeath alone leaves 1 health. Once a totem is held, the totem is still used up, so the
        // totem is checked before the flag.
        run("egg nodeath Alex");
        assertFalse(TotemUtils.applyAbilityDamage(alex, 30));
        assertEquals(1, alex.getHealth());
        run("give Alex totem_of_undying");
        TotemUtils.applyAbilityDamage(alex, 30);
        assertEquals(Material.AIR, alex.getInventory().getItemInMainHand().getType());
    }

    @Test
    void withoutTotemOrNoDeathThePlayerDies() {
        // With no totem and no flag, the call returns true and Alex is no longer valid.
        assertTrue(TotemUtils.applyAbilityDamage(alex, 30));
        assertFalse(alex.isValid());
    }
}
