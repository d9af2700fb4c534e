// Stand-in for the Bukkit API (Minecraft server 1.21), not the real API: only what DragonAbilities and the stand-in server use.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A mob or player: 20 health, absorption, potion effects that count down, freeze ticks. Dies at 0 health. */
public class LivingEntity extends Entity {
    public static final double MAX_HEALTH = 20;

    private double health = MAX_HEALTH, absorption;
    private int freezeTicks;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    public LivingEntity(String type, Location location) { super(type, location); }

    public double getHealth() { return health; }

    /**
     * Takes any value; the server throws IllegalArgumentException for health outside 0 to the
     * maximum.
     */
    public void setHealth(double health) {
        this.health = health;
        if (health <= 0 && isValid()) die();
    }

    public double getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(double amount) { absorption = amount; }
    public void setFreezeTicks(int ticks) { freezeTicks = ticks; }
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    /**
     * Always replaces an effect of the same type and returns true; the server fires
     * EntityPotionEffectEvent and may keep a stronger existing effect.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    protected void clearPotionEffects() { effects.clear(); }

    /** A hit from another entity: fires EntityDamageByEntityEvent, then takes absorption first, then health. */
    public void damage(double amount, Entity source) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(source, this, amount);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        double rest = event.getFinalDamage() - absorption;
        absorption = Math.max(0, -rest);
        if (rest > 0) setHealth(Math.max(0, health - rest));
    }

    /**
     * Only logs and removes; the server also fires EntityDeathEvent and drops loot.
     */
    protected void die() {
        Bukkit.getServer().getLogger().info(this + " died");
        remove();
    }

    @Override public void tick() {
        super.tick();
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.getDuration() <= 1) effects.remove(e.getType());
            else effects.put(e.getType(), e.withDuration(e.getDuration() - 1));
        }
    }
}
