// Stand-in for the Bukkit API (Minecraft server 1.21), not the real API: only what DragonAbilities and the stand-in server use.
package org.bukkit.potion;

public enum PotionEffectType {
    ABSORPTION, DARKNESS, FIRE_RESISTANCE, GLOWING, HUNGER, MINING_FATIGUE, REGENERATION, SLOWNESS, WEAKNESS, WITHER
}
