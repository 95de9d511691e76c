/*
 * Holds each newly joining player in spectator mode at a fixed point below a holding world until
 * they type a randomly generated code in chat, then returns them to where they were. On join, a
 * player is let through if they have the bypass permission, are already verified this session, or
 * are listed as permanently verified. Otherwise, one second later, they are moved to the holding
 * point, and their location, game mode and (optionally) inventory are saved in per-UUID maps.
 * While a code is pending, chat, commands and movement are intercepted; a correct answer restores
 * the saved state, while too many wrong answers or the timer running out restore it and kick the
 * player. Permanently verified UUIDs are loaded from and written back to a YAML file in the
 * plugin's data folder.
 */
package com.Welbetix.CaptchaVerifyZ;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts as both the plugin entry point and its own listener, so every handler and scheduled task
 * shares the per-UUID maps below; the holding-state maps are emptied for a player on successful
 * verification, on kick and on quit.
 */
public class CaptchaVerifyZ extends JavaPlugin implements Listener {
    
    /**
     * A key here means the player is still held and unverified; the chat, command and move
     * handlers test only this map, and the value is the code currently expected, replaced after
     * each wrong answer.
     */
    private final Map<UUID, String> pendingCaptchas = new HashMap<>();
    /**
     * An entry marks a player whose state was taken by verification; restoreOriginalState returns
     * at once when there is none, which keeps a second restore from running.
     */
    private final Map<UUID, Location> originalLocations = new HashMap<>();
    /**
     * Wrong answers so far, set to 0 when a hold starts and compared against maxAttempts.
     */
    private final Map<UUID, Integer> attemptCounts = new HashMap<>();
    /**
     * Players let through for the current session; it is emptied for a player on quit, so it does
     * not carry over between logins.
     */
    private final Set<UUID> verifiedPlayers = new HashSet<>();
    /**
     * UUIDs read from and written to verified-players.yml; with verifyOnceOnly on, membership lets
     * a player skip the code on later joins.
     */
    private final Set<UUID> permanentlyVerifiedPlayers = new HashSet<>();
    /**
     * Filled only when preserveInventory is on; the stored arrays are clones, so they are new
     * arrays holding the same ItemStack references.
     */
    private final Map<UUID, ItemStack[]> savedInventories = new HashMap<>();
    private final Map<UUID, ItemStack[]> savedArmor = new HashMap<>();
    private final Map<UUID, GameMode> savedGameModes = new HashMap<>();
    /**
     * The world that holds players at (0, -100, 0); it is set once in onEnable and is not changed
     * by a reload.
     */
    private World voidWorld;
    private final Random random = new Random();
    
    // Configuration values
    private int timeLimit;
    /**
     * Wrong answers allowed; with 3, the third wrong answer kicks.
     */
    private int maxAttempts;
    private boolean enableMapDisplay;
    /**
     * When true, a successful verification is persisted so the player skips the code next time,
     * unless they hold the always-validate permission.
     */
    private boolean verifyOnceOnly;
    private boolean preserveInventory;
    /**
     * When false, a held player's chat, answers included, is still broadcast to everyone even
     * though the original event is cancelled.
     */
    private boolean privateChat;
    /**
     * Welcome lines may contain {captcha} and {time}; kick lines may contain {reason}.
     */
    private List<String> welcomeMessages;
    private List<String> kickMessages;
    private String returningPlayerMessage;
    
    private File verifiedPlayersFile;
    private FileConfiguration verifiedPlayersConfig;
    
    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Configuration is read before the verified list and before handlers are registered, since
        // every handler reads these fields.
        loadConfiguration();
        findVoidWorld();
        loadVerifiedPlayers();
        
        // Handlers are registered only after configuration, the holding world and the verified
        // list are in place.
        Bukkit.getPluginManager().registerEvents(this, this);
        
        getLogger().info("CaptchaVerifyZ has been enabled! Server security enhanced.");
    }
    
    @Override
    public void onDisable() {
        // Saving comes first so the persisted list is written before the in-memory set is cleared
        // below.
        saveVerifiedPlayers();
        // Players still held get their location, game mode and saved inventory back, because the
        // maps holding that state are lost when the plugin stops.
        for (Player player : Bukkit.getOnlinePlayers()) {
            restoreOriginalState(player);
        }
        
        pendingCaptchas.clear();
        originalLocations.clear();
        attemptCounts.clear();
        verifiedPlayers.clear();
        permanentlyVerifiedPlayers.clear();
        savedInventories.clear();
        savedArmor.clear();
        savedGameModes.clear();
        getLogger().info("CaptchaVerifyZ has been disabled!");
    }
    
    private void loadConfiguration() {
        FileConfiguration config = getConfig();
        // Missing keys fall back to the defaults given here; the time limit is in seconds and is
        // converted to ticks in startCaptchaTimer.
        timeLimit = config.getInt("captcha.time-limit", 60);
        maxAttempts = config.getInt("captcha.max-attempts", 3);
        enableMapDisplay = config.getBoolean("captcha.enable-map-display", true);
        verifyOnceOnly = config.getBoolean("captcha.verify-once-only", true);
        preserveInventory = config.getBoolean("player.preserve-inventory", true);
        privateChat = config.getBoolean("player.private-chat", true);
        // A missing list key yields an empty list, in which case no welcome or kick lines are
        // produced.
        welcomeMessages = config.getStringList("messages.welcome");
        kickMessages = config.getStringList("messages.kick");
        returningPlayerMessage = config.getString("messages.returning-player", 
            "&a&lWelcome back! &7You're already verified.");
    }
    
    private void loadVerifiedPlayers() {
        verifiedPlayersFile = new File(getDataFolder(), "verified-players.yml");
        if (!verifiedPlayersFile.exists()) {
            try {
                getDataFolder().mkdirs();
                verifiedPlayersFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create verified-players.yml!");
                // Returning here leaves verifiedPlayersConfig null, so saveVerifiedPlayers becomes
                // a no-op and no one is treated as permanently verified.
                return;
            }
        }
        
        verifiedPlayersConfig = YamlConfiguration.loadConfiguration(verifiedPlayersFile);
        List<String> uuidStrings = verifiedPlayersConfig.getStringList("verified-players");
        
        // Each entry is parsed on its own, so one malformed line is logged and skipped rather than
        // stopping the load.
        for (String uuidString : uuidStrings) {
            try {
                UUID uuid = UUID.fromString(uuidString);
                permanentlyVerifiedPlayers.add(uuid);
            } catch (IllegalArgumentException e) {
                getLogger().warning("Invalid UUID in verified-players.yml: " + uuidString);
            }
        }
        
        getLogger().info("Loaded " + permanentlyVerifiedPlayers.size() + " permanently verified players.");
    }
    
    private void saveVerifiedPlayers() {
        // Guards against the case where loading failed and the file or configuration was never
        // set.
        if (verifiedPlayersConfig == null || verifiedPlayersFile == null) {
            return;
        }
        
        // The whole set is written each time, replacing the stored list rather than appending to
        // it.
        List<String> uuidStrings = new ArrayList<>();
        for (UUID uuid : permanentlyVerifiedPlayers) {
            uuidStrings.add(uuid.toString());
        }
        
        verifiedPlayersConfig.set("verified-players", uuidStrings);
        
        try {
            verifiedPlayersConfig.save(verifiedPlayersFile);
        } catch (IOException e) {
            getLogger().severe("Could not save verified-players.yml!");
        }
    }
    
    private void findVoidWorld() {
        // A world named captcha_void is used only if it is already loaded under that exact name.
        voidWorld = Bukkit.getWorld("captcha_void");
        
        if (voidWorld == null) {
            // Fall back to the main world
            voidWorld = Bukkit.getWorlds().get(0);
        }
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        
        // Bypass holders are marked session-verified and never receive a code.
        if (player.hasPermission("captchaverify.bypass")) {
            verifiedPlayers.add(playerUUID);
            return;
        }
        
        boolean mustAlwaysValidate = player.hasPermission("captchaverifyz.alwaysvalidate");
        
        // Always-validate holders go through the code on every join, ahead of the session and
        // permanent checks below, and verifyPlayer never adds them to the permanent list.
        if (mustAlwaysValidate) {
            verifiedPlayers.remove(playerUUID);
            
            if (getConfig().getBoolean("advanced.debug-mode", false)) {
                getLogger().info("Player " + player.getName() + " has alwaysvalidate permission - forcing verification");
            }
            
            // The 20-tick delay, one second, lets the join complete before the teleport;
            // startVerificationProcess then checks that the same player object is still online.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                startVerificationProcess(player);
            }, 20L);
            return;
        }
        
        if (verifiedPlayers.contains(playerUUID)) {
            return;
        }
        
        // A permanent entry counts only while verifyOnceOnly is on; turning it off makes listed
        // players verify again without removing them from the file.
        if (verifyOnceOnly && permanentlyVerifiedPlayers.contains(playerUUID)) {
            verifiedPlayers.add(playerUUID);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', returningPlayerMessage));
            return;
        }
        
        Bukkit.getScheduler().runTaskLater(this, () -> {
            startVerificationProcess(player);
        }, 20L);
    }
    
    // Hold the player below the world in spectator mode until verified
    private void startVerificationProcess(Player player) {
        UUID playerUUID = player.getUniqueId();
        // A player who left before this ran is no longer held by it, even if they came back
        if (Bukkit.getPlayer(playerUUID) != player) {
            return;
        }
        
        // Store original location and game mode
        originalLocations.put(playerUUID, player.getLocation());
        // The game mode is stored before it is switched to spectator below; verifyPlayer and
        // restoreOriginalState fall back to survival if no entry exists.
        savedGameModes.put(playerUUID, player.getGameMode());
        
        // Save inventory if preservation is enabled
        if (preserveInventory) {
            savedInventories.put(playerUUID, player.getInventory().getContents().clone());
            savedArmor.put(playerUUID, player.getInventory().getArmorContents().clone());
        }
        
        // Teleport to void world
        Location voidLocation = new Location(voidWorld, 0, -100, 0);
        // The teleport, game-mode change and flying all happen here on the main thread, because
        // this method only runs from a scheduled task.
        player.teleport(voidLocation);
        player.setGameMode(GameMode.SPECTATOR);
        player.setFlying(true);
        
        // Clear inventory for captcha
        player.getInventory().clear();
        
        // Generate captcha
        String captcha = generateCaptcha();
        // Registering the code is what switches on chat, command and move interception for this
        // player; the attempt count starts at 0.
        pendingCaptchas.put(playerUUID, captcha);
        attemptCounts.put(playerUUID, 0);
        
        // Send welcome messages
        for (String message : welcomeMessages) {
            // Each welcome line has its placeholders filled and its & colour codes translated
            // before sending.
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                message.replace("{captcha}", captcha)
                       .replace("{time}", String.valueOf(timeLimit))));
        }
        
        // Give captcha map if enabled
        if (enableMapDisplay) {
            // The map is placed in the main hand after the inventory was cleared above, so it is
            // the only item the player holds.
            giveCaptchaMap(player, captcha);
        }
        
        // The timer starts last; if it fires while a code is still pending, the player is kicked.
        startCaptchaTimer(player);
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        
        // Restoring runs before the maps below are emptied, so a player who quits mid-verification
        // gets their earlier state back; after a kick or a successful verification the location
        // entry is already gone and this returns at once.
        restoreOriginalState(player);
        pendingCaptchas.remove(playerUUID);
        originalLocations.remove(playerUUID);
        attemptCounts.remove(playerUUID);
        savedInventories.remove(playerUUID);
        savedArmor.remove(playerUUID);
        savedGameModes.remove(playerUUID);
        // Session verification ends with the session, so the next join goes through the checks
        // again.
        verifiedPlayers.remove(playerUUID);
        
        if (player.hasPermission("captchaverifyz.alwaysvalidate")) {
            if (getConfig().getBoolean("advanced.debug-mode", false)) {
                getLogger().info("Player " + player.getName() + " with alwaysvalidate permission quit - removed from verified list");
            }
        }
    }
    
    /**
     * LOWEST priority makes this handler run before handlers at higher priorities, which then see
     * the message already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        
        if (!pendingCaptchas.containsKey(playerUUID)) {
            return;
        }
        
        // Every message from a held player is cancelled, whether or not it is the right answer.
        event.setCancelled(true);
        // Surrounding spaces are trimmed and case is ignored below, so " abc12 " matches ABC12.
        String message = event.getMessage().trim();
        String correctCaptcha = pendingCaptchas.get(playerUUID);
        
        // Broadcast the message when chat is not private
        if (!privateChat) {
            String formattedMessage = String.format("<%s> %s", player.getDisplayName(), message);
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                onlinePlayer.sendMessage(formattedMessage);
            }
            getLogger().info(formattedMessage);
        }
        
        // Chat is async; player changes are scheduled back onto the main thread
        if (message.equalsIgnoreCase(correctCaptcha)) {
            Bukkit.getScheduler().runTask(this, () -> verifyPlayer(player));
        } else {
            // With maxAttempts 3, the first wrong answer gives 1, a new code and "remaining 2";
            // the second gives 2 and "remaining 1"; the third reaches 3 and kicks. A value of 0 or
            // 1 kicks on the first wrong answer.
            int attempts = attemptCounts.getOrDefault(playerUUID, 0) + 1;
            attemptCounts.put(playerUUID, attempts);
            
            if (attempts >= maxAttempts) {
                Bukkit.getScheduler().runTask(this, () -> kickPlayer(player, "Too many failed attempts!"));
            } else {
                // The new code replaces the old one at once, so a message sent before the
                // scheduled reply arrives is checked against the new code.
                String newCaptcha = generateCaptcha();
                pendingCaptchas.put(playerUUID, newCaptcha);
                
                Bukkit.getScheduler().runTask(this, () -> {
                    // Both reply templates are read from the config when sent, so a reload changes
                    // them immediately.
                    String tryAgain = getConfig().getString("messages.incorrect-attempt",
                        "&c&lIncorrect! &7Try again: &e&l{captcha}");
                    String attemptsRemaining = getConfig().getString("messages.attempts-remaining",
                        "&7Attempts remaining: &c{remaining}");
                    
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        tryAgain.replace("{captcha}", newCaptcha)));
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        attemptsRemaining.replace("{remaining}", String.valueOf(maxAttempts - attempts))));
                    
                    if (enableMapDisplay) {
                        giveCaptchaMap(player, newCaptcha);
                    }
                });
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        
        if (pendingCaptchas.containsKey(playerUUID)) {
            // Every command from a held player is blocked, including the plugin's own commands.
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Please complete the captcha verification first!");
        }
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        
        if (pendingCaptchas.containsKey(playerUUID)) {
            Location voidLocation = new Location(voidWorld, 0, -100, 0);
            // The player is pulled back once they rise above -90 or drift more than 5 blocks from
            // (0, -100, 0); smaller movements are left alone.
            if (player.getLocation().getY() > -90 || 
                player.getLocation().distance(voidLocation) > 5) {
                player.teleport(voidLocation);
            }
        }
    }
    
    private String generateCaptcha() {
        StringBuilder captcha = new StringBuilder();
        // Characters and length are read from the config on each call, so a reload applies to the
        // next code; an empty character string makes Random.nextInt throw, and a length of 0 or
        // less yields an empty code.
        String chars = getConfig().getString("captcha.characters", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
        int length = getConfig().getInt("captcha.length", 5);
        
        for (int i = 0; i < length; i++) {
            // Each position is drawn independently and repeats are allowed, so the defaults give
            // 36^5 = 60,466,176 possible codes.
            captcha.append(chars.charAt(random.nextInt(chars.length())));
        }
        return captcha.toString();
    }
    
    private void giveCaptchaMap(Player player, String captcha) {
        ItemStack mapItem = new ItemStack(Material.FILLED_MAP);
        MapMeta mapMeta = (MapMeta) mapItem.getItemMeta();
        
        // A new map is created for every code, including each retry.
        MapView mapView = Bukkit.createMap(player.getWorld());
        // Removing the default renderers leaves only the captcha drawing, so the map shows no
        // terrain.
        mapView.getRenderers().clear();
        mapView.addRenderer(new CaptchaMapRenderer(captcha));
        
        mapMeta.setMapView(mapView);
        mapMeta.setDisplayName(ChatColor.GOLD + "Security Verification");
        mapItem.setItemMeta(mapMeta);
        
        // Whatever is in the main hand is overwritten; during a hold that is only an earlier
        // captcha map, since the inventory was cleared at the start.
        player.getInventory().setItemInMainHand(mapItem);
    }
    
    private void verifyPlayer(Player player) {
        UUID playerUUID = player.getUniqueId();
        
        // Removing the pending code first ends interception before the player is moved and
        // restored below.
        pendingCaptchas.remove(playerUUID);
        attemptCounts.remove(playerUUID);
        verifiedPlayers.add(playerUUID);
        
        boolean mustAlwaysValidate = player.hasPermission("captchaverifyz.alwaysvalidate");
        
        // Only players without always-validate are added to the permanent set, and the file is
        // rewritten off the main thread.
        if (verifyOnceOnly && !mustAlwaysValidate) {
            permanentlyVerifiedPlayers.add(playerUUID);
            Bukkit.getScheduler().runTaskAsynchronously(this, this::saveVerifiedPlayers);
        }
        
        // If no game mode was saved, the player is put in survival.
        GameMode originalGameMode = savedGameModes.getOrDefault(playerUUID, GameMode.SURVIVAL);
        player.setGameMode(originalGameMode);
        player.setFlying(false);
        
        if (preserveInventory) {
            // Clearing first removes the captcha map before the saved contents go back; without
            // preservation, the map is simply discarded and the inventory stays empty.
            player.getInventory().clear();
            ItemStack[] savedInv = savedInventories.get(playerUUID);
            ItemStack[] savedArmorInv = savedArmor.get(playerUUID);
            
            if (savedInv != null) {
                player.getInventory().setContents(savedInv);
            }
            if (savedArmorInv != null) {
                player.getInventory().setArmorContents(savedArmorInv);
            }
            
            savedInventories.remove(playerUUID);
            savedArmor.remove(playerUUID);
        } else {
            player.getInventory().clear();
        }
        
        savedGameModes.remove(playerUUID);
        // If no location was saved, the spawn of the player's current world is used, which is the
        // holding world.
        Location originalLocation = originalLocations.getOrDefault(playerUUID, player.getWorld().getSpawnLocation());
        originalLocations.remove(playerUUID);
        player.teleport(originalLocation);
        
        String message;
        // The wording depends on the permission first, then on verifyOnceOnly.
        if (mustAlwaysValidate) {
            message = "✓ Verification successful! You will need to verify again next time.";
        } else if (verifyOnceOnly) {
            message = "✓ Verification successful! You won't need to verify again.";
        } else {
            message = "✓ Verification successful! Welcome to the server!";
        }
        
        player.sendMessage(ChatColor.GREEN + message);
        // The title fades in over 10 ticks, stays 40 and fades out over 10.
        player.sendTitle(ChatColor.GREEN + "Verified!", ChatColor.GRAY + "Welcome to the server", 10, 40, 10);
        
        if (getConfig().getBoolean("advanced.debug-mode", false)) {
            getLogger().info("Player " + player.getName() + " successfully verified. Always validate: " + mustAlwaysValidate);
        }
    }
    
    // Give a player who leaves before verifying back what the verification took
    private void restoreOriginalState(Player player) {
        UUID playerUUID = player.getUniqueId();
        // No saved location means no verification state was taken, so there is nothing to restore.
        if (!originalLocations.containsKey(playerUUID)) {
            return;
        }
        
        player.setGameMode(savedGameModes.getOrDefault(playerUUID, GameMode.SURVIVAL));
        player.setFlying(false);
        // Inventory is put back only if it was saved; with preservation off, the player keeps the
        // emptied inventory.
        if (savedInventories.containsKey(playerUUID)) {
            player.getInventory().setContents(savedInventories.get(playerUUID));
            player.getInventory().setArmorContents(savedArmor.get(playerUUID));
        }
        player.teleport(originalLocations.get(playerUUID));
    }
    
    private void startCaptchaTimer(Player player) {
        // timeLimit * 20L turns seconds into ticks, so 60 becomes 1200; the long literal keeps the
        // product a long, and the value is read now, so a later reload does not change a timer
        // that is already running.
        new BukkitRunnable() {
            @Override
            public void run() {
                UUID playerUUID = player.getUniqueId();
                // Only this session's player: one who quit and came back has a timer of their own
                if (pendingCaptchas.containsKey(playerUUID) && Bukkit.getPlayer(playerUUID) == player) {
                    // The kick restores state and ends the hold, so the timer never needs to be
                    // cancelled.
                    kickPlayer(player, "Verification timeout!");
                }
            }
        }.runTaskLater(this, timeLimit * 20L);
    }
    
    private void kickPlayer(Player player, String reason) {
        UUID playerUUID = player.getUniqueId();
        
        // State is restored before the maps are emptied; if the quit handler runs after the kick,
        // its own restore returns early because the location entry is gone.
        restoreOriginalState(player);
        pendingCaptchas.remove(playerUUID);
        originalLocations.remove(playerUUID);
        attemptCounts.remove(playerUUID);
        savedInventories.remove(playerUUID);
        savedArmor.remove(playerUUID);
        savedGameModes.remove(playerUUID);
        
        // The configured list is copied so filling in {reason} and translating colours never
        // alters kickMessages itself; the lines are then joined with line breaks into one kick
        // screen.
        List<String> messages = new ArrayList<>(kickMessages);
        messages.replaceAll(s -> ChatColor.translateAlternateColorCodes('&', s.replace("{reason}", reason)));
        
        player.kickPlayer(String.join("\n", messages));
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("captchareload")) {
            if (!sender.hasPermission("captchaverify.reload")) {
                sender.sendMessage(ChatColor.RED + "No permission!");
                return true;
            }
            
            // Only the config file values are re-read; the holding world and the verified-player
            // list keep what onEnable loaded.
            reloadConfig();
            loadConfiguration();
            sender.sendMessage(ChatColor.GREEN + "Configuration reloaded!");
            return true;
        }
        
        if (command.getName().equalsIgnoreCase("captchastats")) {
            if (!sender.hasPermission("captchaverify.stats")) {
                sender.sendMessage(ChatColor.RED + "No permission!");
                return true;
            }
            
            // Counts only players online now, not everyone who holds the permission.
            int alwaysValidateCount = 0;
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("captchaverifyz.alwaysvalidate")) {
                    alwaysValidateCount++;
                }
            }
            
            sender.sendMessage(ChatColor.GOLD + "=== Captcha Statistics ===");
            sender.sendMessage(ChatColor.YELLOW + "Pending verifications: " + pendingCaptchas.size());
            sender.sendMessage(ChatColor.YELLOW + "Session verified players: " + verifiedPlayers.size());
            sender.sendMessage(ChatColor.YELLOW + "Permanently verified players: " + permanentlyVerifiedPlayers.size());
            sender.sendMessage(ChatColor.YELLOW + "Online players with always validate: " + alwaysValidateCount);
            sender.sendMessage(ChatColor.YELLOW + "Verify-once-only enabled: " + verifyOnceOnly);
            sender.sendMessage(ChatColor.YELLOW + "Preserve inventory enabled: " + preserveInventory);
            sender.sendMessage(ChatColor.YELLOW + "Private chat enabled: " + privateChat);
            return true;
        }
        
        return false;
    }
    
    /**
     * Draws a fixed 128 by 128 image, the size of a map canvas, showing a heading, the code in
     * large yellow text and a hint.
     */
    private static class CaptchaMapRenderer extends MapRenderer {
        private final String captcha;
        /**
         * One flag per renderer and one renderer per map, so it is set by the first render call,
         * whichever player triggers it.
         */
        private boolean rendered = false;
        
        public CaptchaMapRenderer(String captcha) {
            this.captcha = captcha;
        }
        
        @Override
        public void render(MapView map, MapCanvas canvas, Player player) {
            // The image never changes, so draw it only once
            if (rendered) return;
            rendered = true;
            
            // The image is built off-screen in RGB and only copied onto the canvas at the end.
            BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = image.createGraphics();
            
            g2d.setColor(Color.DARK_GRAY);
            g2d.fillRect(0, 0, 128, 128);
            
            g2d.setColor(Color.WHITE);
            g2d.setFont(new Font("Arial", Font.BOLD, 12));
            g2d.drawString("SECURITY VERIFICATION", 5, 20);
            
            g2d.setColor(Color.YELLOW);
            g2d.setFont(new Font("Arial", Font.BOLD, 24));
            
            FontMetrics fm = g2d.getFontMetrics();
            // Centres the code horizontally: a code 80 pixels wide gives x = 24, while one wider
            // than 128 gives a negative x and is cut off at both edges.
            int x = (128 - fm.stringWidth(captcha)) / 2;
            g2d.drawString(captcha, x, 70);
            
            g2d.setColor(Color.LIGHT_GRAY);
            g2d.setFont(new Font("Arial", Font.PLAIN, 10));
            g2d.drawString("Type the code in chat", 15, 100);
            
            g2d.dispose();
            // The finished image is copied onto the canvas starting at its top-left corner.
            canvas.drawImage(0, 0, image);
        }
    }
}
