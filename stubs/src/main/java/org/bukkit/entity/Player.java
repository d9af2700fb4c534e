// Stand-in for the Bukkit API (Minecraft server 1.21), not the real API: only what DragonAbilities and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

/** A player, online until it quits. After death it respawns at 0 64 0 with full health on the next tick. */
public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op, sneaking, dead, online = true;

    public Player(String name, Location location) {
        super("player", location);
        this.name = name;
    }

    @Override public String getName() { return name; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public PlayerInventory getInventory() { return inventory; }
    public void playSound(Location location, Sound sound, float volume, float pitch) {}

    @Override public void sendMessage(String message) {
        Bukkit.getServer().getLogger().info("[to " + name + "] " + message);
    }

    /** Ops have every permission; others those that plugin.yml gives to everyone. */
    @Override public boolean hasPermission(String permission) {
        return op || Bukkit.getServer().getPluginManager().isDefaultPermission(permission);
    }

    @Override public boolean isValid() { return online && !dead; }

    @Override protected void die() {
        Bukkit.getServer().getLogger().info(name + " died");
        dead = true;
    }

    @Override public void tick() {
        if (!online) return;
        if (!dead) { super.tick(); return; }
        dead = false;
        teleport(new Location(getWorld(), 0, 64, 0));
        setVelocity(new Vector(0, 0, 0));
        setHealth(MAX_HEALTH);
        setAbsorptionAmount(0);
        setFreezeTicks(0);
        clearPotionEffects();
        Bukkit.getServer().getLogger().info(name + " respawned");
    }

    @Override public String toString() { return name; }
}
