/*
 * Checks what enable and disable leave behind. Enable writes every default key into config.yml,
 * keeps values already in the file and logs the ability count; disable logs its own line. The
 * defaults read here include values other tests' numbers rest on, such as the 1.25 mark
 * multiplier.
 */
package TeldaRix.dragonAbilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

/** Job 1: enable writes every default key into config.yml; disable logs. */
class EnableTest extends ServerTestBase {

    @Test
    void enableWritesEveryDefaultKeyAndDisableLogs() {
        assertTrue(logged("DragonAbilities enabled — TeldaRix (5 abilities loaded)"));
        // The file is read fresh from disk rather than through the plugin, so the test sees what
        // enable wrote. The -1 and null fallbacks make a missing key fail the check.
        FileConfiguration cfg = FileConfiguration.loadConfiguration(config().toFile());
        assertEquals("Unknown Player", cfg.getString("anonymous-name", null));
        assertEquals(90, cfg.getInt("time-fracture.cooldown", -1));
        assertEquals(0.1, cfg.getDouble("dragons-domain.pull-strength", -1));
        assertEquals(1.25, cfg.getDouble("fracture-clone.mark-damage-multiplier", -1));
        server.disable();
        assertTrue(logged("DragonAbilities disabled."));
    }

    @Test
    void missingKeysAreAddedAndPresentValuesKept() throws Exception {
        // The file starts with only two keys. After restart, they keep their values ("Shadow" and
        // 7), while missing keys are filled in, such as time-fracture.duration with 10 and
        // fracture-clone.cooldown with 120.
        Files.writeString(config(), "anonymous-name: Shadow\ntime-fracture:\n  cooldown: 7\n");
        restart();
        FileConfiguration cfg = FileConfiguration.loadConfiguration(config().toFile());
        assertEquals("Shadow", cfg.getString("anonymous-name", null));
        assertEquals(7, cfg.getInt("time-fracture.cooldown", -1));
        assertEquals(10, cfg.getInt("time-fracture.duration", -1));
        assertEquals(120, cfg.getInt("fracture-clone.cooldown", -1));
    }
}
