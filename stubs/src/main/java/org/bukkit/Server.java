// Stand-in for the Minecraft server's Bukkit API: the server's own part, which loads the plugin and plays players, ticks and console.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final List<World> worlds = List.of(new World("world", 0, 64, 0));
    final Map<String, Player> players = new LinkedHashMap<>();
    /** As the server's saved player data: each player who left, as they left. */
    private final Map<String, Player> leftPlayers = new HashMap<>();
    public final CommandSender console = new CommandSender("console", null);
    /** Every line the server has printed. */
    public final List<String> output = new ArrayList<>();
    private final File folder;
    private final PrintStream out;
    private JavaPlugin plugin;
    private Map<String, ?> commands;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Loads the plugin that plugin.yml in the class loader names, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        commands = (Map<String, ?>) description.getOrDefault("commands", Map.of());
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(folder, "plugins/" + name), new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        });
        plugin.onEnable();
        return plugin;
    }

    public synchronized void print(String line) {
        output.add(line);
        out.println(line);
    }

    public Player join(String name, String... permissions) {
        Player left = leftPlayers.remove(name);
        Player player = new Player(name, Set.copyOf(Arrays.asList(permissions)),
            left == null ? worlds.get(0).getSpawnLocation() : left.getLocation());
        if (left != null) {
            player.setGameMode(left.getGameMode());
            player.getInventory().setContents(left.getInventory().getContents());
            player.getInventory().setArmorContents(left.getInventory().getArmorContents());
        }
        players.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * Only the exact, case-sensitive name is found here; Bukkit's getPlayer also matches names
     * case-insensitively and by prefix.
     */
    public Player getPlayer(String name) {
        return players.get(name);
    }

    public void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // The message goes to every online player as it was typed. Bukkit sends to the event's
            // recipient set, with the event's format and any changed message.
            players.values().forEach(online -> online.sendMessage("<" + player.getDisplayName() + "> " + message));
        }
    }

    /** Runs a command line such as "/captchastats" for a player or the console. */
    public void command(CommandSender sender, String line) {
        if (sender instanceof Player player) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return;
            }
        }
        String[] words = line.replaceFirst("^/", "").split(" ");
        // A permission that plugin.yml sets for a command is not checked here; Bukkit checks it
        // before calling onCommand.
        if (commands.containsKey(words[0].toLowerCase())) {
            plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    public void move(Player player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && player.getLocation() == event.getFrom()) {
            player.teleport(event.getTo());
        }
    }

    public void kick(Player player, String reason) {
        print("[" + player.getName() + "] kicked: " + reason);
        quit(player);
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
        leftPlayers.put(player.getName(), player);
    }

    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public void stop() throws InterruptedException {
        scheduler.awaitWorkers();
        plugin.onDisable();
    }
}
