// Stand-in for a Minecraft server, not a real one: loads plugins from their plugin.yml, ticks a flat
// world and carries out the console lines that act for the players (see the README).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads plugins from plugin.yml and turns console lines into player actions, some of which fire
 * the events a real server would. Scheduler and world advance one tick at a time, and only when a
 * console line asks for it.
 */
public class StandInServer implements Server {
    private final File root;
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World();
    private final Map<String, Player> players = new LinkedHashMap<>();
    /** Players who quit, kept with their state until they join again. */
    private final Map<String, Player> offline = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /** The server console: it has every permission. */
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { logger.info(message); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    /** Plugins keep their data in plugins/NAME/ under root. */
    public StandInServer(File root) {
        this.root = root;
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String level = r.getLevel().intValue() > Level.INFO.intValue() ? r.getLevel() + ": " : "";
                out.println(level + ChatColor.stripColor(r.getMessage()));
                if (r.getThrown() != null) r.getThrown().printStackTrace(out);
            }
            @Override public void flush() { out.flush(); }
            @Override public void close() {}
        });
        Bukkit.setServer(this);
    }

    // ── Plugins ──────────────────────────────────────────────────────────

    /** Reads plugin.yml through the loader and creates the main class it names. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml not found");
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        Map<String, PluginCommand> declared = new LinkedHashMap<>();
        for (String command : ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet())
            declared.put(command, new PluginCommand(command));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((permission, spec) -> {
            // Only default: true makes a permission everyone's; a real server also honours op and
            // not op, which are dropped here.
            if (Boolean.TRUE.equals(spec.get("default"))) pluginManager.addDefaultPermission(permission);
        });
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name), declared);
        commands.putAll(declared);
        plugins.add(plugin);
        logger.info("[" + name + "] Loading " + name + " v" + yml.get("version"));
        return plugin;
    }

    /** Calls onEnable; a plugin that throws is logged and disabled, as a server does. */
    public void enable() {
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.onEnable();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
                // Only onDisable is called; a real server also unregisters the plugin's listeners
                // and cancels its tasks, which stay live here.
                plugin.onDisable();
            }
        }
    }

    public void disable() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
            scheduler.cancelTasks(plugin);
        }
        pluginManager.clearPlugins();
    }

    // ── Server ───────────────────────────────────────────────────────────

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    /**
     * Exact name only, case-insensitive; Bukkit's getPlayer also matches a name by prefix.
     */
    @Override public Player getPlayer(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    @Override public Player getPlayer(UUID id) {
        for (Player p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override public int broadcastMessage(String message) {
        // Only logged; a real server also sends the message to every online player.
        logger.info("[broadcast] " + message);
        return players.size();
    }

    public World getWorld() { return world; }

    /**
     * The scheduler runs before the world moves, and ticks come only from console lines, not from
     * a steady clock as on a real server.
     */
    public void tick() {
        scheduler.tick();
        world.tick();
    }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) tick(); }

    // ── Console ──────────────────────────────────────────────────────────

    /** Carries out one console line; false for "stop". */
    public boolean run(String line) throws InterruptedException {
        String[] w = line.trim().split(" +");
        String[] rest = line.trim().split(" ", 3);
        try {
            switch (w[0]) {
                case "" -> { }
                case "stop" -> { return false; }
                case "join" -> join(w[1], w.length >= 5 ? at(w, 2) : new Location(world, 0, 64, 0));
                case "quit" -> quit(player(w[1]));
                case "op" -> { player(w[1]).setOp(true); logger.info("Made " + w[1] + " a server operator"); }
                case "as" -> { logger.info(w[1] + " issued server command: /" + rest[2]); dispatch(player(w[1]), rest[2]); }
                case "tab" -> logger.info("[tab] " + String.join(" ", tabComplete(player(w[1]), line.split(" ", 3)[2])));
                case "tp" -> tp(w);
                case "summon" -> summon(w);
                case "give" -> give(w);
                case "swap" -> swap(player(w[1]));
                case "sneak" -> sneak(player(w[1]));
                case "use" -> use(player(w[1]));
                case "place" -> place(player(w[1]));
                case "attack" -> attack(player(w[1]), entity(w[2]), w.length > 3 ? Double.parseDouble(w[3]) : 1);
                case "drop" -> drop(player(w[1]));
                case "pickup" -> pickup(player(w[1]));
                case "wait" -> waitSeconds(Double.parseDouble(w[1]));
                case "info" -> info(entity(w[1]));
                case "list" -> { for (Entity e : world.getEntities()) logger.info(describe(e)); }
                default -> dispatch(console, line.trim());
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            logger.warning("Cannot do \"" + line.trim() + "\": " + e.getMessage());
        }
        return true;
    }

    /** A command from the console or a player's chat: the first word names it, the rest are its arguments. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "An internal error occurred while executing /" + commandLine, e);
        }
    }

    /** The suggestions for Tab pressed after commandLine; the word being typed may be empty. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        // With only the command name typed, no suggestions come; a real server offers matching
        // command names instead.
        if (command == null || parts.length < 2) return List.of();
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** A new player joins at the spot; one who quit comes back as he left, wherever that was. */
    public Player join(String name, Location at) {
        Player p = offline.remove(name.toLowerCase(Locale.ROOT));
        if (p == null) world.addEntity(p = new Player(name, at));
        p.setOnline(true);
        players.put(name.toLowerCase(Locale.ROOT), p);
        logger.info(name + " joined the game");
        return p;
    }

    /** Fires PlayerQuitEvent while the player is still online, then takes him offline. */
    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.setOnline(false);
        offline.put(p.getName().toLowerCase(Locale.ROOT), players.remove(p.getName().toLowerCase(Locale.ROOT)));
        logger.info(p.getName() + " left the game");
    }

    private void waitSeconds(double seconds) throws InterruptedException {
        for (long i = Math.round(seconds * 20); i > 0; i--) {
            tick();
            Thread.sleep(50);
        }
    }

    // ── Player actions ───────────────────────────────────────────────────

    /** F: swaps the hands unless a handler cancels the event. */
    public void swap(Player p) {
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(p);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        PlayerInventory inv = p.getInventory();
        ItemStack main = inv.getItemInMainHand();
        inv.setItemInMainHand(inv.getItemInOffHand());
        inv.setItemInOffHand(main);
        logger.info(p.getName() + " swapped hands");
    }

    private void sneak(Player p) {
        p.setSneaking(!p.isSneaking());
        logger.info(p.getName() + (p.isSneaking() ? " is sneaking" : " stopped sneaking"));
    }

    /** Right-click in the air: the main hand, then the off hand. */
    public void use(Player p) {
        for (EquipmentSlot hand : EquipmentSlot.values()) {
            ItemStack item = hand == EquipmentSlot.HAND ? p.getInventory().getItemInMainHand() : p.getInventory().getItemInOffHand();
            PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, hand);
            pluginManager.callEvent(event);
            if (!event.isCancelled() && item.getType() != Material.AIR) logger.info(p.getName() + " used " + item.getType());
        }
    }

    /** Places the main-hand item as a block at the player's feet. */
    public void place(Player p) {
        ItemStack item = p.getInventory().getItemInMainHand();
        if (item.getType() == Material.AIR) throw new IllegalArgumentException("nothing in hand");
        BlockPlaceEvent event = new BlockPlaceEvent(item, p);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        // The block at the player's feet, not the block the player looks at as on a real server.
        Block block = p.getLocation().getBlock();
        block.setType(item.getType());
        item.setAmount(item.getAmount() - 1);
        if (item.getAmount() == 0) p.getInventory().setItemInMainHand(null);
        logger.info(p.getName() + " placed " + item.getType() + " at " + block);
    }

    public void attack(Player p, Entity target, double damage) {
        if (!(target instanceof LivingEntity living)) throw new IllegalArgumentException(target + " is not living");
        living.damage(damage, p);
        logger.info(p.getName() + " hit " + target + " (health " + living.getHealth() + ")");
    }

    private void drop(Player p) {
        ItemStack item = p.getInventory().getItemInMainHand();
        if (item.getType() == Material.AIR) throw new IllegalArgumentException("nothing in hand");
        Item dropped = new Item(p.getLocation(), item);
        world.addEntity(dropped);
        p.getInventory().setItemInMainHand(null);
        logger.info(p.getName() + " dropped " + item + " " + dropped);
    }

    /** Picks up the nearest item on the ground unless a handler cancels the event. */
    public void pickup(Player p) {
        // Happens only on a console line and takes the nearest item at any distance; a real server
        // picks up items a player walks close to.
        Item nearest = null;
        for (Entity e : world.getEntities())
            if (e instanceof Item i && (nearest == null
                    || i.getLocation().distanceSquared(p.getLocation()) < nearest.getLocation().distanceSquared(p.getLocation())))
                nearest = i;
        if (nearest == null) throw new IllegalArgumentException("no item on the ground");
        EntityPickupItemEvent event = new EntityPickupItemEvent(p, nearest);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        if (!p.getInventory().addItem(nearest.getItemStack()).isEmpty()) throw new IllegalArgumentException("inventory full");
        nearest.remove();
        logger.info(p.getName() + " picked up " + nearest.getItemStack());
    }

    // ── Other console lines ──────────────────────────────────────────────

    private void tp(String[] w) {
        Entity e = entity(w[1]);
        Location to = at(w, 2);
        if (w.length >= 7) { to.setYaw(Float.parseFloat(w[5])); to.setPitch(Float.parseFloat(w[6])); }
        e.teleport(to);
        logger.info("Teleported " + e + " to " + to);
    }

    /** summon TYPE x y z [vx vy vz]: a living mob, or an arrow. */
    private void summon(String[] w) {
        Location at = at(w, 2);
        // Any word but arrow gives a generic living mob of that name; a real server rejects an
        // unknown entity type.
        Entity e = w[1].equalsIgnoreCase("arrow") ? new Projectile("arrow", at) : new LivingEntity(w[1].toLowerCase(Locale.ROOT), at);
        if (w.length >= 8) e.setVelocity(new Vector(Double.parseDouble(w[5]), Double.parseDouble(w[6]), Double.parseDouble(w[7])));
        world.addEntity(e);
        logger.info("Summoned " + e + " at " + at);
    }

    private void give(String[] w) {
        ItemStack stack = new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)), w.length > 3 ? Integer.parseInt(w[3]) : 1);
        if (!player(w[1]).getInventory().addItem(stack).isEmpty()) throw new IllegalArgumentException("inventory full");
        logger.info("Gave " + stack + " to " + w[1]);
    }

    private void info(Entity e) {
        logger.info(describe(e) + " velocity " + e.getVelocity());
        if (e instanceof LivingEntity l)
            logger.info("  absorption " + l.getAbsorptionAmount() + ", effects " + l.getActivePotionEffects());
        if (e instanceof Player p)
            logger.info("  " + p.getGameMode() + ", yaw " + p.getLocation().getYaw() + " pitch " + p.getLocation().getPitch()
                    + ", main hand " + p.getInventory().getItemInMainHand() + ", off hand " + p.getInventory().getItemInOffHand());
    }

    private String describe(Entity e) {
        String health = e instanceof LivingEntity l ? " health " + l.getHealth() : "";
        String name = e instanceof Player p ? " " + p.getName() : "";
        return "#" + e.getEntityId() + " " + e.getTypeName() + name + " at " + e.getLocation() + health;
    }

    private Location at(String[] w, int from) {
        return new Location(world, Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }

    private Player player(String name) {
        Player p = getPlayer(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    /** A player's name, or #id for any entity. */
    private Entity entity(String ref) {
        if (!ref.startsWith("#")) return player(ref);
        for (Entity e : world.getEntities()) if (("#" + e.getEntityId()).equals(ref)) return e;
        throw new IllegalArgumentException("no entity " + ref);
    }
}
