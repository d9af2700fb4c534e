// Stand-in for the Bukkit API (Minecraft server 1.21), not the real API: only what DragonAbilities and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.Location;

/** An arrow: keeps its velocity while it flies. */
public class Projectile extends Entity {
    public Projectile(String type, Location location) { super(type, location); }

    @Override public void tick() {
        teleport(getLocation().add(getVelocity()));
    }
}
