/*
 * Runs /egg as console lines on the test server and checks replies, broadcasts and player state in
 * the captured log. A leading "as NAME" sends a line as that player; the other lines run at the
 * console. Each test starts with Steve and Alex online and an empty log, so counts and whole-log
 * comparisons see only the test's own output. Alex lacks the permission that give, nodeath and
 * reload ask for, which is how the permission branches are reached.
 */
package TeldaRix.dragonAbilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import TeldaRix.dragonAbilities.util.DragonEggItem;

/** Jobs 2, 3, 10, 11 and 12: the /egg command, and its error paths. */
class CommandTest extends ServerTestBase {

    @BeforeEach
    void players() throws InterruptedException {
        // Alex joins at 5 64 0 and Steve at the default spawn. Both must be online for give,
        // nodeath and tab completion to find them.
        run("join Steve", "join Alex 5 64 0");
        // Clearing drops the join and enable lines, so count() starts from zero and tabCompletion
        // can compare the log as a whole list.
        log.clear();
    }

    @Test
    void helpForNoArgumentsAndUnknownSubcommands() throws InterruptedException {
        // The bare command and an unknown subcommand both fall back to the help page, so the
        // header count climbs from 1 to 2.
        run("egg");
        assertEquals(1, count("━━━━━ Dragon Abilities ━━━━━"));
        assertTrue(logged("/egg nodeath <player>"));
        run("egg foo");
        assertEquals(2, count("━━━━━ Dragon Abilities ━━━━━"));
    }

    @Test
    void giveHandsOverTheTaggedEggAndBroadcastsAnonymously() throws InterruptedException {
        // A word after the player name is taken as the shown name. With "Dark Lord" the test
        // expects only "Dark" in the item name and the private message, while both broadcasts hide
        // the holder.
        run("egg give Steve", "egg give Alex Dark Lord");
        ItemStack egg = player("Steve").getInventory().getItemInMainHand();
        assertTrue(DragonEggItem.isDragonEgg(plugin, egg));
        assertTrue(egg.getItemMeta().getDisplayName().contains("Steve's"));
        // Eight lore lines is the expected layout of the tagged egg, so a change to the lore must
        // keep this count or update it.
        assertEquals(8, egg.getItemMeta().getLore().size());
        assertTrue(player("Alex").getInventory().getItemInMainHand().getItemMeta().getDisplayName().contains("Dark's"));
        assertTrue(logged("[to Alex] ✦ Dark HAS OBTAINED THE DRAGON EGG"));
        assertEquals(2, count("[broadcast] [ ⚡ Unknown Player HAS OBTAINED THE DRAGON EGG ⚡ ]"));
    }

    @Test
    void giveErrors() throws InterruptedException {
        // The lines hit a missing player, an unknown player and two permission failures. The last
        // has no arguments, yet it still gets the permission reply rather than the usage line.
        run("egg give", "egg give Nobody", "as Alex egg give Alex", "as Alex egg give");
        assertTrue(logged("Usage: /egg give <player> [name]"));
        assertTrue(logged("Player not found: Nobody"));
        // permission is checked before usage
        assertEquals(2, count("[to Alex] You don't have permission."));
        assertEquals(Material.AIR, player("Alex").getInventory().getItemInMainHand().getType());
        // Repeated single gives of stone are meant to leave Alex no free slot, so the next give is
        // refused and no broadcast follows.
        for (int i = 0; i < 37; i++) run("give Alex stone");
        run("egg give Alex");
        assertTrue(logged("Alex's inventory is full."));
        assertFalse(logged("HAS OBTAINED THE DRAGON EGG"));
    }

    @Test
    void abilityErrors() throws InterruptedException {
        // The console line stops at the players-only check. Alex holds nothing, so the missing egg
        // is reported before the missing ability number.
        run("egg give Steve", "egg ability 1", "as Alex egg ability", "as Steve egg ability 7", "as Steve egg ability");
        assertTrue(logged("Only players can use abilities."));
        // the egg is checked before usage
        assertTrue(logged("[to Alex] You must hold the Dragon Egg to use abilities!"));
        assertTrue(logged("[to Steve] Unknown ability. Use 1, 2, or 3."));
        assertTrue(logged("[to Steve] Usage: /egg ability <1|2|3>"));
        assertFalse(logged("[broadcast] ⚡ DRAGON EGG ABILITY"));
    }

    @Test
    void noDeathTogglesAndChecksItsInput() throws InterruptedException {
        // Nodeath flips a per-player flag. The first call turns it on and reports to the sender;
        // the second turns it off and tells Alex.
        run("egg nodeath Alex");
        assertTrue(plugin.isNoDeathPlayer(player("Alex")));
        assertTrue(logged("No-Death ENABLED for Alex"));
        run("egg nodeath Alex");
        assertFalse(plugin.isNoDeathPlayer(player("Alex")));
        assertTrue(logged("[to Alex] ⚔ NO-DEATH DISABLED"));
        // None of these three error lines may change the flag that the second toggle left off.
        run("egg nodeath", "egg nodeath Nobody", "as Alex egg nodeath Alex");
        assertTrue(logged("Usage: /egg nodeath <player>"));
        assertTrue(logged("Player not found or not online: Nobody"));
        assertTrue(logged("[to Alex] You don't have permission."));
        assertFalse(plugin.isNoDeathPlayer(player("Alex")));
    }

    @Test
    void reloadAppliesTheEditedFileToTheNextUse() throws Exception {
        // The text replacement only works because enable has already written the full defaults,
        // including the line "blink-uses: 3".
        Files.writeString(config(), Files.readString(config()).replace("blink-uses: 3", "blink-uses: 5"));
        run("as Alex egg reload");
        // The reload branch replies with its own shorter denial text, unlike the give and nodeath
        // branches.
        assertTrue(logged("[to Alex] No permission."));
        run("egg reload", "egg give Steve", "as Steve egg ability 1");
        assertTrue(logged("DragonAbilities config reloaded!"));
        // Five charges shows that reload rereads the edited file rather than keeping the loaded
        // value of three.
        assertTrue(logged("[to Steve] ▶ Time Fracture! You move freely. Blink charges: 5"));
    }

    @Test
    void tabCompletion() throws InterruptedException {
        // A trailing space asks for the next word. Reload takes nothing after it, which gives the
        // empty entry.
        run("tab Steve egg ", "tab Steve egg ability ", "tab Steve egg give ", "tab Steve egg reload ");
        assertEquals(java.util.List.of("[tab] give ability nodeath reload", "[tab] 1 2 3", "[tab] Steve Alex", "[tab] "), log);
    }
}
