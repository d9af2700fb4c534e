// Stand-in for the Bukkit API (Minecraft server 1.21), not the real API: only what DragonAbilities and the stand-in server use.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), DRAGON_EGG(true), TOTEM_OF_UNDYING(false), ENDER_PEARL(false),
    WIND_CHARGE(false), COBWEB(false);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }
}
