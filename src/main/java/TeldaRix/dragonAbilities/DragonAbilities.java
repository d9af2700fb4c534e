/*
 * Bukkit plugin entry point. On enable it saves the bundled config, registers a default for every
 * ability key and writes the merged result back. It then builds five ability modules that share
 * this plugin instance. Four of them go to the /egg command executor and tab completer, and the
 * egg listener and the domain module are registered for events. On disable each module's cancelAll
 * runs. It also keeps an in-memory set of players toggled into a no-death mode, and a static
 * handle reachable through getInstance.
 */
package TeldaRix.dragonAbilities;

import TeldaRix.dragonAbilities.abilities.DragonsDomainExile;
import TeldaRix.dragonAbilities.abilities.FractureCloneExecution;
import TeldaRix.dragonAbilities.abilities.RealityRip;
import TeldaRix.dragonAbilities.abilities.TimeFracture;
import TeldaRix.dragonAbilities.abilities.VoidPulse;
import TeldaRix.dragonAbilities.commands.EggCommand;
import TeldaRix.dragonAbilities.listeners.EggListener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class: loads the five Dragon Egg ability modules, registers the
 * /egg command and the egg listener, and writes the config defaults.
 */
public final class DragonAbilities extends JavaPlugin {

    /**
     * Assigned in onEnable; getInstance returns null before the plugin is enabled.
     */
    private static DragonAbilities instance;

    private TimeFracture        timeFracture;
    private RealityRip          realityRip;
    private VoidPulse           voidPulse;
    private DragonsDomainExile  dragonsDomain;
    private FractureCloneExecution fractureClone;
    /**
     * Held only in memory, so every toggle is lost on restart or reload; as a set, a player is
     * either in it or not, never twice.
     */
    private final Set<UUID> noDeathPlayers = new HashSet<>();

    // ─────────────────────────────────────────────────────────────────────
    @Override
    public void onEnable() {
        // Set before anything else so getInstance already returns this plugin for the rest of
        // startup.
        instance = this;

        // Writes the bundled config.yml only when no file exists yet, so an existing file is never
        // overwritten here.
        saveDefaultConfig();
        // Adds the missing keys after the file is in place; values already in the file win over
        // these defaults.
        applyConfigDefaults();

        // ── Initialise ability modules ────────────────────────────────────
        timeFracture   = new TimeFracture(this);
        realityRip     = new RealityRip(this);
        voidPulse      = new VoidPulse(this);
        dragonsDomain  = new DragonsDomainExile(this);
        fractureClone  = new FractureCloneExecution(this);

        // ── Command ───────────────────────────────────────────────────────
        EggCommand cmd = new EggCommand(this, timeFracture, realityRip, voidPulse, dragonsDomain);
        // getCommand returns null when "egg" is not declared in plugin.yml, so these two lines
        // would then throw.
        getCommand("egg").setExecutor(cmd);
        getCommand("egg").setTabCompleter(cmd);

        // ── Events ────────────────────────────────────────────────────────
        getServer().getPluginManager().registerEvents(new EggListener(this), this);
        // The same domain instance that the command uses is registered, so its block-place and
        // quit handlers see the state that activation builds.
        getServer().getPluginManager().registerEvents(dragonsDomain, this);

        getLogger().info("DragonAbilities enabled — TeldaRix (5 abilities loaded)");
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that follows an enable which failed before the modules
        // were built.
        if (timeFracture  != null) timeFracture.cancelAll();
        if (realityRip    != null) realityRip.cancelAll();
        if (voidPulse     != null) voidPulse.cancelAll();
        if (dragonsDomain != null) dragonsDomain.cancelAll();
        if (fractureClone != null) fractureClone.cancelAll();
        getLogger().info("DragonAbilities disabled.");
    }

    // ─────────────────────────────────────────────────────────────────────
    // Config defaults
    // ─────────────────────────────────────────────────────────────────────
    private void applyConfigDefaults() {
        FileConfiguration cfg = getConfig();

        // ── General ───────────────────────────────────────────────────────
        cfg.addDefault("anonymous-name",   "Unknown Player");
        // Each ability multiplies its base volumes by this; for example the domain's vol(1.2f)
        // gives 1.2 × 0.55 = 0.66.
        cfg.addDefault("master-sound-volume", 0.55);

        // ── Time Fracture ─────────────────────────────────────────────────
        cfg.addDefault("time-fracture.cooldown",             90);
        cfg.addDefault("time-fracture.duration",             10);
        cfg.addDefault("time-fracture.blink-uses",           3);
        cfg.addDefault("time-fracture.blink-max-distance",   40);
        cfg.addDefault("time-fracture.freeze-radius",        30);

        // ── Reality Rip ───────────────────────────────────────────────────
        cfg.addDefault("reality-rip.cooldown",               25);
        cfg.addDefault("reality-rip.travel-blocks",          25);
        cfg.addDefault("reality-rip.true-damage",            12.0);
        cfg.addDefault("reality-rip.silence-duration-seconds", 60);
        cfg.addDefault("reality-rip.rift-duration-seconds",  30);
        cfg.addDefault("reality-rip.rift-damage-per-second", 2.0);

        // ── Void Pulse ────────────────────────────────────────────────────
        cfg.addDefault("void-pulse.cooldown",                35);
        cfg.addDefault("void-pulse.radius",                  8);
        cfg.addDefault("void-pulse.first-pulse-damage",      6.0);
        cfg.addDefault("void-pulse.second-pulse-damage",     4.0);
        cfg.addDefault("void-pulse.repeat-pulse-damage",     2.0);
        cfg.addDefault("void-pulse.wither-duration-seconds", 5);

        // ── Dragon's Domain ───────────────────────────────────────────────
        cfg.addDefault("dragons-domain.cooldown",              80);
        cfg.addDefault("dragons-domain.duration",              20);
        cfg.addDefault("dragons-domain.capture-radius",        20);
        cfg.addDefault("dragons-domain.domain-x",              3000.0);
        cfg.addDefault("dragons-domain.domain-y",              200.0);
        cfg.addDefault("dragons-domain.domain-z",              3000.0);
        cfg.addDefault("dragons-domain.damage-multiplier",     1.5);
        cfg.addDefault("dragons-domain.darkness-amplifier",   1);
        cfg.addDefault("dragons-domain.slowness-amplifier",   1);
        cfg.addDefault("dragons-domain.mining-fatigue-amplifier", 4);
        cfg.addDefault("dragons-domain.pull-strength",         0.1);

        // ── Fracture Clone ────────────────────────────────────────────────
        cfg.addDefault("fracture-clone.cooldown",            120);
        cfg.addDefault("fracture-clone.target-range",        25);
        cfg.addDefault("fracture-clone.clone-damage-per-hit", 3.0);
        cfg.addDefault("fracture-clone.final-hit-damage",    10.0);
        cfg.addDefault("fracture-clone.mark-duration-seconds", 30);
        cfg.addDefault("fracture-clone.mark-damage-multiplier", 1.25);

        // copyDefaults(true) makes the registered defaults part of the saved data, so saveConfig
        // writes any missing key into the file while keeping existing values.
        cfg.options().copyDefaults(true);
        saveConfig();
    }

    
    /**
     * Checks by UUID, so the flag follows the account across name changes.
     */
    public boolean isNoDeathPlayer(Player p) {
        return noDeathPlayers.contains(p.getUniqueId());
    }

    /**
     * Returns the new state: remove gives true when the player was flagged, so the flag is now off
     * and false is returned; otherwise the player is added and true is returned.
     */
    public boolean toggleNoDeath(Player p) {
        if (noDeathPlayers.remove(p.getUniqueId())) {
            return false; // disabled
        } else {
            noDeathPlayers.add(p.getUniqueId());
            return true; // enabled
        }
    }
// ─────────────────────────────────────────────────────────────────────
    // Accessors
    // ─────────────────────────────────────────────────────────────────────

    public static DragonAbilities getInstance() { return instance; }

    
    /**
     * The fallback only applies when the key is absent from the loaded config.
     */
    public String getAnonymousName() {
        return getConfig().getString("anonymous-name", "Unknown Player");
    }

    /**
     * These return null until onEnable has built the modules.
     */
    public TimeFracture      getTimeFracture()   { return timeFracture; }
    public RealityRip        getRealityRip()     { return realityRip; }
    public VoidPulse         getVoidPulse()      { return voidPulse; }
    public DragonsDomainExile getDragonsDomain() { return dragonsDomain; }
    public FractureCloneExecution getFractureClone() { return fractureClone; }
}
