/*
 * Handles the /egg command. onCommand matches the first argument, ignoring case, against give,
 * ability, reload and nodeath, and runs that branch's permission and argument checks in turn. A
 * bare or unknown subcommand gets the help listing. The give branch builds an egg through
 * DragonEggItem and announces it; the ability branch needs a player holding an egg and sends them
 * to one of three ability objects, checking each one's cooldown before calling activate. Every
 * path returns true, and tab completion offers subcommands, ability numbers or online player
 * names.
 */
package TeldaRix.dragonAbilities.commands;

import TeldaRix.dragonAbilities.DragonAbilities;
import TeldaRix.dragonAbilities.abilities.DragonsDomainExile;
import TeldaRix.dragonAbilities.abilities.RealityRip;
import TeldaRix.dragonAbilities.abilities.TimeFracture;
import TeldaRix.dragonAbilities.abilities.VoidPulse;
import TeldaRix.dragonAbilities.util.DragonEggItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * EggCommand — All dragon egg subcommands.
 *
 * /egg give <player> [name]  — Give the egg
 * /egg ability <1|2|3>       — Activate ability by number (player must hold egg)
 * /egg nodeath <player>      — Toggle ability no-death for a player
 * /egg reload                — Reload config
 *
 * Ability 4 → F key
 * Ability 5 → Shift+F key
 */
public class EggCommand implements CommandExecutor, TabCompleter {

    /**
     * Used to create and recognise egg items, reload the config, get the broadcast name and toggle
     * no-death.
     */
    private final DragonAbilities plugin;
    /**
     * Cooldown and active state are read from these injected instances; this class keeps none of
     * its own.
     */
    private final TimeFracture timeFracture;
    private final RealityRip realityRip;
    private final VoidPulse voidPulse;
    private final DragonsDomainExile dragonsDomain;

    public EggCommand(DragonAbilities plugin,
            TimeFracture timeFracture,
            RealityRip realityRip,
            VoidPulse voidPulse,
            DragonsDomainExile dragonsDomain) {
        this.plugin = plugin;
        this.timeFracture = timeFracture;
        this.realityRip = realityRip;
        this.voidPulse = voidPulse;
        this.dragonsDomain = dragonsDomain;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Returning true here and in every other branch stops Bukkit from also echoing the
        // command's registered usage text, which it sends when onCommand returns false.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // ── /egg give <player> [name] ──
        if (args[0].equalsIgnoreCase("give")) {
            // Permission is checked before the argument count, so a sender without permission
            // never sees the usage line.
            if (!sender.hasPermission("dragonabilities.give")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission.");
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /egg give <player> [name]");
                return true;
            }
            // Only online players can be found; an offline or unknown name gives null and ends the
            // branch.
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not found: " + args[1]);
                return true;
            }

            // Only the third argument becomes the name: "/egg give Alex Ember Drake" names the egg
            // "Ember" and drops "Drake". Without it, the target's own name is used.
            String customName = args.length >= 3 ? args[2] : target.getName();
            // addItem hands back what did not fit, so a full inventory gets no egg and no announcement.
            if (!target.getInventory().addItem(DragonEggItem.createDragonEgg(plugin, customName)).isEmpty()) {
                sender.sendMessage(ChatColor.RED + target.getName() + "'s inventory is full.");
                return true;
            }

            sender.sendMessage(ChatColor.DARK_PURPLE + "\u2713 " + ChatColor.LIGHT_PURPLE + "Dragon Egg given to "
                    + target.getName() + "!");
            target.sendMessage(ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "\u2726 " + ChatColor.LIGHT_PURPLE
                    + ChatColor.BOLD + customName + ChatColor.WHITE + ChatColor.BOLD + " HAS OBTAINED THE DRAGON EGG"
                    + ChatColor.DARK_PURPLE + ChatColor.BOLD + " \u2726");
            // The server-wide broadcast uses plugin.getAnonymousName() instead of customName, so
            // only the receiver sees the egg's chosen name.
            Bukkit.broadcastMessage(ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "[ " + ChatColor.LIGHT_PURPLE
                    + ChatColor.BOLD + "\u26a1 " + plugin.getAnonymousName() + ChatColor.WHITE + ChatColor.BOLD
                    + " HAS OBTAINED THE DRAGON EGG" + ChatColor.DARK_PURPLE + ChatColor.BOLD + " \u26a1 ]");
            return true;
        }

        // ── /egg ability <1|2|3> ──
        if (args[0].equalsIgnoreCase("ability")) {
            // Console senders are turned away first, because the later egg check needs a player
            // inventory; the pattern variable p serves the rest of the branch.
            if (!(sender instanceof Player p)) {
                sender.sendMessage(ChatColor.RED + "Only players can use abilities.");
                return true;
            }
            if (!p.hasPermission("dragonabilities.ability")) {
                p.sendMessage(ChatColor.RED + "No permission.");
                return true;
            }
            // The egg check runs before the argument check, so "/egg ability" typed without
            // holding an egg reports the egg message, not the usage line.
            if (!hasDragonEgg(p)) {
                p.sendMessage(ChatColor.RED + "You must hold the Dragon Egg to use abilities!");
                return true;
            }
            if (args.length < 2) {
                p.sendMessage(ChatColor.RED + "Usage: /egg ability <1|2|3>");
                return true;
            }

            // The match is exact and case-sensitive, so "01" or "4" falls to default; abilities 4
            // and 5 cannot be reached through this command.
            switch (args[1]) {
                case "1" -> handleAbility1(p);
                case "2" -> handleAbility2(p);
                case "3" -> handleAbility3(p);
                default ->
                    p.sendMessage(ChatColor.RED + "Unknown ability. Use 1, 2, or 3. (Ability 4 = F key | Ability 5 = Shift+F)");
            }
            return true;
        }

        // ── /egg reload ──
        if (args[0].equalsIgnoreCase("reload")) {
            // Reload needs no player, so it works from the console as well.
            if (!sender.hasPermission("dragonabilities.reload")) {
                sender.sendMessage(ChatColor.RED + "No permission.");
                return true;
            }
            plugin.reloadConfig();
            sender.sendMessage(ChatColor.GREEN + "\u2713 DragonAbilities config reloaded!");
            return true;
        }

        // ── /egg nodeath <player> ──
        if (args[0].equalsIgnoreCase("nodeath")) {
            if (!sender.hasPermission("dragonabilities.nodeath")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission.");
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /egg nodeath <player>");
                return true;
            }

            // Join all remaining args to handle names with spaces
            // e.g. /egg nodeath abc gho  ->  "abc gho"
            String rawName = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).replace("\"", "").trim();
            // The quotes were stripped first, so /egg nodeath "abc gho" and /egg nodeath abc gho
            // both look up "abc gho".
            Player target = Bukkit.getPlayer(rawName);

            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not found or not online: " + rawName);
                return true;
            }

            // toggleNoDeath returns the state after flipping it, so true means the player was just
            // enabled and picks the first message pair.
            boolean nowActive = plugin.toggleNoDeath(target);

            if (nowActive) {
                sender.sendMessage(ChatColor.DARK_PURPLE + "\u2726 " + ChatColor.LIGHT_PURPLE + "No-Death "
                        + ChatColor.GREEN + "ENABLED" + ChatColor.LIGHT_PURPLE + " for "
                        + ChatColor.WHITE + target.getName() + ChatColor.LIGHT_PURPLE
                        + " \u2014 ability damage cannot kill them.");
                target.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "\u2694 NO-DEATH ENABLED"
                        + ChatColor.YELLOW + " \u2014 You cannot be killed by Dragon Egg abilities."
                        + ChatColor.GRAY + " (Totems still pop normally.)");
            } else {
                sender.sendMessage(ChatColor.DARK_PURPLE + "\u2726 " + ChatColor.LIGHT_PURPLE + "No-Death "
                        + ChatColor.RED + "DISABLED" + ChatColor.LIGHT_PURPLE + " for "
                        + ChatColor.WHITE + target.getName() + ".");
                target.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "\u2694 NO-DEATH DISABLED"
                        + ChatColor.GRAY + " \u2014 Dragon Egg abilities can now kill you.");
            }
            return true;
        }

        sendHelp(sender);
        return true;
    }

    // ── Ability 1: TIME FRACTURE ──
    private void handleAbility1(Player p) {
        // Cooldown is checked before the running state, so a player on cooldown sees the seconds
        // left even if the ability is still active.
        if (timeFracture.isOnCooldown(p)) {
            p.sendMessage(ChatColor.RED + "\u2716 Time Fracture on cooldown! "
                    + ChatColor.YELLOW + timeFracture.getRemainingCooldown(p) + "s remaining.");
            return;
        }
        // Only Time Fracture has this extra guard, keyed by UUID, against starting a second run
        // while one is in progress.
        if (timeFracture.isInTimeStop(p.getUniqueId())) {
            p.sendMessage(ChatColor.RED + "Time Fracture is already active!");
            return;
        }
        timeFracture.activate(p);
    }

    // ── Ability 2: REALITY RIP ──
    private void handleAbility2(Player p) {
        // activate is reached only when the cooldown check passes; this handler has no extra
        // active-state guard.
        if (realityRip.isOnCooldown(p)) {
            p.sendMessage(ChatColor.RED + "\u2716 Reality Rip on cooldown! "
                    + ChatColor.YELLOW + realityRip.getRemainingCooldown(p) + "s remaining.");
            return;
        }
        realityRip.activate(p);
    }

    // ── Ability 3: VOID PULSE ──
    private void handleAbility3(Player p) {
        // Same gate as Reality Rip: the remaining seconds are shown and activate is skipped while
        // on cooldown.
        if (voidPulse.isOnCooldown(p)) {
            p.sendMessage(ChatColor.RED + "\u2716 Void Pulse on cooldown! "
                    + ChatColor.YELLOW + voidPulse.getRemainingCooldown(p) + "s remaining.");
            return;
        }
        voidPulse.activate(p);
    }

    // ── Check if player holds the Dragon Egg ──
    private boolean hasDragonEgg(Player p) {
        // Either hand counts; an egg anywhere else in the inventory does not.
        return DragonEggItem.isDragonEgg(plugin, p.getInventory().getItemInMainHand())
                || DragonEggItem.isDragonEgg(plugin, p.getInventory().getItemInOffHand());
    }

    // ── Help menu ──
    private void sendHelp(CommandSender s) {
        s.sendMessage(ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "\u2501\u2501\u2501\u2501\u2501 Dragon Abilities \u2501\u2501\u2501\u2501\u2501");
        s.sendMessage(ChatColor.LIGHT_PURPLE + "/egg give <player> [name]" + ChatColor.GRAY + " \u2014 Give the Dragon Egg");
        // The cooldown seconds in these help lines are fixed text, not read from the ability
        // objects, so they must be edited by hand when cooldowns change.
        s.sendMessage(ChatColor.LIGHT_PURPLE + "/egg ability 1" + ChatColor.GRAY + "            \u2014 TIME FRACTURE (90s)");
        s.sendMessage(ChatColor.LIGHT_PURPLE + "/egg ability 2" + ChatColor.GRAY + "            \u2014 REALITY RIP (25s)");
        s.sendMessage(ChatColor.LIGHT_PURPLE + "/egg ability 3" + ChatColor.GRAY + "            \u2014 VOID PULSE (35s)");
        s.sendMessage(ChatColor.LIGHT_PURPLE + "[F key]" + ChatColor.GRAY + "                   \u2014 DRAGON'S DOMAIN: EXILE (80s)");
        s.sendMessage(ChatColor.LIGHT_PURPLE + "[Shift + F]" + ChatColor.GRAY + "               \u2014 FRACTURE CLONE EXECUTION (120s)");
        s.sendMessage(ChatColor.LIGHT_PURPLE + "/egg nodeath <player>" + ChatColor.GRAY + "     \u2014 Toggle ability no-death for a player");
        s.sendMessage(ChatColor.LIGHT_PURPLE + "/egg reload" + ChatColor.GRAY + "               \u2014 Reload config");
        s.sendMessage(ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
    }

    // ── Tab complete ──
    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String alias, String[] args) {
        // When the first word is being typed, all four subcommands come back, not filtered by the
        // partial text.
        if (args.length == 1) {
            return List.of("give", "ability", "nodeath", "reload");
        }
        // The second word is suggested only for ability, give and nodeath; reload has no further
        // arguments.
        if (args.length == 2 && args[0].equalsIgnoreCase("ability")) {
            return List.of("1", "2", "3");
        }
        // nodeath accepts multi-word names, but suggestions are only offered for the second
        // argument, one name per online player.
        if (args.length == 2 && (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("nodeath"))) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers())
                names.add(p.getName());
            return names;
        }

        // An empty list rather than null, since returning null makes Bukkit fall back to
        // suggesting online player names.
        return Collections.emptyList();
    }
}
