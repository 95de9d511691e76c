// Stand-in for the Minecraft server's Bukkit API: the start, which loads a plugin jar and plays the server from console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;

public class Start {
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("").getAbsoluteFile(), System.out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Start.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                run(server, line.trim().split("\\s+"));
            } catch (RuntimeException | IOException e) {
                System.out.println("Cannot read line \"" + line + "\": " + e);
            }
            // Time moves one tick per console line, unlike a running server's 20 a second.
            server.tick(1);
        }
        server.stop();
    }

    private static void run(Server server, String[] words) throws IOException {
        switch (words[0]) {
            case "" -> { }
            case "join" -> server.join(words[1], Arrays.copyOfRange(words, 2, words.length));
            case "quit" -> server.quit(player(server, words[1]));
            case "chat" -> server.chat(player(server, words[1]), rest(words));
            case "cmd" -> server.command(words[1].equals("console") ? server.console : player(server, words[1]), rest(words));
            case "move" -> {
                Player player = player(server, words[1]);
                server.move(player, new Location(player.getWorld(), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            }
            case "give" -> player(server, words[1]).getInventory().give(new ItemStack(Material.valueOf(words[2].toUpperCase())));
            case "gamemode" -> player(server, words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase()));
            case "wait" -> server.tick(Math.round(20 * Double.parseDouble(words[1])));
            case "look" -> {
                Player player = player(server, words[1]);
                System.out.println("[look] " + player.getName() + ": " + player.getLocation() + " " + player.getGameMode()
                    + " flying=" + player.isFlying() + " inventory=" + items(player.getInventory().getContents())
                    + " armour=" + items(player.getInventory().getArmorContents()));
            }
            case "map" -> {
                Player player = player(server, words[1]);
                MapMeta meta = (MapMeta) player.getInventory().getItemInMainHand().getItemMeta();
                ImageIO.write(meta.getMapView().render(player), "png", new File(words[2]));
                System.out.println("[map] " + player.getName() + ": written to " + words[2]);
            }
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    private static Player player(Server server, String name) {
        return Objects.requireNonNull(server.getPlayer(name), "no player " + name + " online");
    }

    private static String rest(String[] words) {
        return String.join(" ", Arrays.copyOfRange(words, 2, words.length));
    }

    private static Object items(ItemStack[] items) {
        return Arrays.stream(items).filter(Objects::nonNull).toList();
    }
}
