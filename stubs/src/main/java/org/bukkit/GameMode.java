// Stand-in for the Bukkit API (Minecraft server 1.21), not the real API: only what DragonAbilities and the stand-in server use.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
