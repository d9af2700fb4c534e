// Stand-in for the Bukkit API (Minecraft server 1.21), not the real API: only what DragonAbilities and the stand-in server use.
package org.bukkit;

public enum Particle {
    DRAGON_BREATH, DRIPPING_OBSIDIAN_TEAR, DRIPPING_WATER, DUST, ENCHANTED_HIT, END_ROD, EXPLOSION,
    EXPLOSION_EMITTER, PORTAL, TOTEM_OF_UNDYING, WITCH;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
    }
}
