// Stand-in for the Bukkit API (Minecraft server 1.21), not the real API: only what DragonAbilities and the stand-in server use.
package org.bukkit;

public final class Color {
    private final int red, green, blue;

    private Color(int red, int green, int blue) { this.red = red; this.green = green; this.blue = blue; }

    public static Color fromRGB(int red, int green, int blue) { return new Color(red, green, blue); }
}
