// Stand-in for the Bukkit API (Minecraft server 1.21), not the real API: only what DragonAbilities and the stand-in server use.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A flat world: stone below y=64, air above, plus placed blocks. Particles and sounds do nothing. */
public class World {
    private final List<Entity> entities = new ArrayList<>();
    private final Map<List<Integer>, Material> placed = new HashMap<>();

    public List<Entity> getEntities() {
        List<Entity> valid = new ArrayList<>();
        for (Entity e : entities) if (e.isValid()) valid.add(e);
        return valid;
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity e : getEntities()) if (e instanceof Player p) players.add(p);
        return players;
    }

    /** Entities whose box (0.6 wide, 1.8 tall, standing on their location) overlaps the query box. */
    public List<Entity> getNearbyEntities(Location c, double dx, double dy, double dz) {
        List<Entity> near = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - c.getX()) <= dx + 0.3 && Math.abs(l.getZ() - c.getZ()) <= dz + 0.3
                    && l.getY() <= c.getY() + dy && l.getY() + 1.8 >= c.getY() - dy) near.add(e);
        }
        return near;
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getTypeAt(int x, int y, int z) {
        return placed.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) { placed.put(List.of(x, y, z), type); }

    public void addEntity(Entity e) { entities.add(e); }

    /** One server tick for every entity; removed ones leave the world. */
    public void tick() {
        for (Entity e : new ArrayList<>(entities)) e.tick();
        entities.removeIf(e -> !e.isValid() && !(e instanceof Player));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {}

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {}

    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {}

    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {}
}
