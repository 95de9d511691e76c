// Stand-in for the Minecraft server's Bukkit API: an online player.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender {
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean flying;

    public Player(String name, Set<String> permissions, Location location) {
        super(name, permissions);
        // As an offline-mode server does: the same name is the same player
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getDisplayName() {
        return getName();
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always succeeds and fires no teleport event; in Bukkit, a cancelled PlayerTeleportEvent
     * makes this return false.
     */
    public boolean teleport(Location to) {
        location = to;
        return true;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean value) {
        flying = value;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Only prints the title and subtitle, and the three fade timings are ignored.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Bukkit.getServer().print("[" + getName() + "] title: " + title + " | " + subtitle);
    }

    public void kickPlayer(String reason) {
        Bukkit.getServer().kick(this, reason);
    }
}
