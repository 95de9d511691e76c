/*
 * Runs the plugin end to end on a server started in a temporary folder. `start` can first rewrite
 * the bundled config.yml by plain text replacement. It then builds a `Server` that loads and
 * enables the plugin from its plugin.yml. Each test joins players, advances ticks, chats or runs
 * commands, and then checks the printed lines in `server.output`, the players' state and
 * verified-players.yml. The helpers `pending`, `code` and `answer` wrap the usual steps: join and
 * wait out the one-second delay, read the code back from chat, then answer it and let one tick
 * pass. Restart tests call `stop` and then `start` again on the same folder, so the plugin's files
 * carry over.
 */
package com.Welbetix.CaptchaVerifyZ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test plays a stand-in server that loads the plugin through its plugin.yml, as the start does. */
class CaptchaVerifyZTest {
    /**
     * JUnit gives each test a fresh directory; the plugin's data lives under
     * plugins/CaptchaVerifyZ inside it, and a second `start` in the same test reuses it.
     */
    @TempDir
    File folder;
    /**
     * Replaced by each `start`; the `Server` constructor also registers the newest one with
     * `Bukkit`, so static calls reach it.
     */
    private Server server;

    /** Starts a server; settings are pairs of text and its replacement in the plugin's config.yml. */
    private void start(String... settings) throws Exception {
        // With no settings nothing is written first, so the plugin must create config.yml itself,
        // which the first test checks.
        if (settings.length > 0) {
            String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
            // Settings are read in pairs, so an odd count fails on settings[i + 1]. For example,
            // ("time-limit: 60", "time-limit: 5") swaps the one text for the other. Text that is
            // not in the file leaves it unchanged without any error.
            for (int i = 0; i < settings.length; i += 2) {
                config = config.replace(settings[i], settings[i + 1]);
            }
            // `Files.writeString` makes no parent folders, so the plugin folder must exist before
            // the config is written into it.
            data().mkdirs();
            Files.writeString(new File(data(), "config.yml").toPath(), config);
        }
        // Printed lines are thrown away, but `print` still records each one in `server.output` for
        // the assertions.
        server = new Server(folder, new PrintStream(OutputStream.nullOutputStream()));
        server.load(getClass().getClassLoader());
    }

    private File data() {
        return new File(folder, "plugins/CaptchaVerifyZ");
    }

    private String verifiedFile() throws Exception {
        return Files.readString(new File(data(), "verified-players.yml").toPath());
    }

    /**
     * The captcha is shown only 20 ticks after joining: the join test sees survival mode at tick
     * 19 and spectator mode at tick 20.
     */
    private Player pending(String name, String... permissions) {
        Player player = server.join(name, permissions);
        server.tick(20);
        return player;
    }

    /** The last code the player was shown in chat. */
    private String code(Player player) {
        String code = null;
        for (String line : server.output) {
            Matcher matcher = Pattern.compile("\\[" + player.getName() + "\\] .*\u00a7e\u00a7l(\\w+)").matcher(line);
            if (matcher.matches()) {
                code = matcher.group(1);
            }
        }
        return code;
    }

    /**
     * The plugin applies the outcome on the following tick. The lower-case test sees the chat
     * swallowed before that tick and the player restored only after it.
     */
    private void answer(Player player, String text) {
        server.chat(player, text);
        server.tick(1);
    }

    /**
     * True only for an exact, whole-line match anywhere in the output so far.
     */
    private boolean shown(String line) {
        return server.output.contains(line);
    }

    /**
     * Empty slots are null; dropping them lets "[DIAMOND_SWORD]" compare the same whatever the
     * slot count.
     */
    private static String items(ItemStack[] items) {
        return Arrays.stream(items).filter(Objects::nonNull).toList().toString();
    }

    /** Where the player stands, their game mode and what they carry. */
    private static String state(Player player) {
        return player.getLocation() + " " + player.getGameMode() + " " + items(player.getInventory().getContents());
    }

    /**
     * Valid only while the main hand holds the captcha map; any other item fails the cast or the
     * lookup.
     */
    private static MapView map(Player player) {
        return ((MapMeta) player.getInventory().getItemInMainHand().getItemMeta()).getMapView();
    }

    @Test
    void enableWritesConfigAndVerifiedPlayers() throws Exception {
        start();
        assertTrue(new File(data(), "config.yml").isFile());
        assertEquals("", verifiedFile());
        assertTrue(shown("[INFO] [CaptchaVerifyZ] Loaded 0 permanently verified players."));
        assertTrue(shown("[INFO] [CaptchaVerifyZ] CaptchaVerifyZ has been enabled! Server security enhanced."));
    }

    @Test
    void joinHoldsPlayerInTheVoidWithCaptchaAndMap() throws Exception {
        // The code length goes from 5 to 8 and the alphabet is reduced to "XY", so the code must
        // be eight characters of X and Y, as checked below.
        start("length: 5", "length: 8", "\"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\"", "\"XY\"");
        Player alice = server.join("Alice");
        alice.getInventory().give(new ItemStack(Material.DIAMOND_SWORD));
        alice.getInventory().give(new ItemStack(Material.IRON_HELMET));
        // Tick 19 is the last one before the captcha, and tick 20 applies it.
        server.tick(19);
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        server.tick(1);
        assertEquals("world 0.0 -100.0 0.0", alice.getLocation().toString());
        assertEquals(GameMode.SPECTATOR, alice.getGameMode());
        assertTrue(alice.isFlying());
        // While the captcha is pending, both the inventory and the armour are held back and only
        // the map is carried.
        assertEquals("[FILLED_MAP]", items(alice.getInventory().getContents()));
        assertEquals("[]", items(alice.getInventory().getArmorContents()));
        assertTrue(code(alice).matches("[XY]{8}"));
        assertTrue(shown("[Alice] \u00a77You have \u00a7c60 \u00a77seconds."));
    }

    @Test
    void rightAnswerInLowerCaseRestoresThePlayer() throws Exception {
        start();
        Player alice = server.join("Alice");
        alice.getInventory().give(new ItemStack(Material.DIAMOND_SWORD));
        alice.getInventory().give(new ItemStack(Material.IRON_HELMET));
        alice.setGameMode(GameMode.CREATIVE);
        // The move happens before the captcha starts, so it is not blocked, and 10, 64, 5 is the
        // place later restored.
        server.move(alice, new Location(alice.getWorld(), 10, 64, 5));
        server.tick(20);
        server.chat(alice, code(alice).toLowerCase());
        // The answer's chat event is cancelled, so the server broadcasts no "<Alice>" line.
        assertTrue(server.output.stream().noneMatch(line -> line.contains("<Alice>")));
        server.tick(1);
        assertEquals("world 10.0 64.0 5.0", alice.getLocation().toString());
        assertEquals(GameMode.CREATIVE, alice.getGameMode());
        assertFalse(alice.isFlying());
        assertEquals("[DIAMOND_SWORD]", items(alice.getInventory().getContents()));
        assertEquals("[IRON_HELMET]", items(alice.getInventory().getArmorContents()));
        assertTrue(shown("[Alice] \u00a7a\u2713 Verification successful! You won't need to verify again."));
        assertTrue(shown("[Alice] title: \u00a7aVerified! | \u00a77Welcome to the server"));
        // The verified file is written off the tick, so the test polls up to 100 times 20 ms,
        // about 2 s, before the final check.
        for (int i = 0; i < 100 && !verifiedFile().contains(alice.getUniqueId().toString()); i++) {
            Thread.sleep(20);
        }
        assertTrue(verifiedFile().contains(alice.getUniqueId().toString()));
    }

    @Test
    void withoutPreserveInventoryOrVerifyOnceOnlyNothingIsKept() throws Exception {
        // Both settings are switched off: the sword is not given back, and the UUID is not saved.
        start("preserve-inventory: true", "preserve-inventory: false", "verify-once-only: true", "verify-once-only: false");
        Player alice = server.join("Alice");
        alice.getInventory().give(new ItemStack(Material.DIAMOND_SWORD));
        server.tick(20);
        answer(alice, code(alice));
        assertEquals("[]", items(alice.getInventory().getContents()));
        assertTrue(shown("[Alice] \u00a7a\u2713 Verification successful! Welcome to the server!"));
        // `stop` waits for the scheduler's workers before `onDisable`, so any write has finished
        // before the file is read.
        server.stop();
        assertFalse(verifiedFile().contains(alice.getUniqueId().toString()));
    }

    @Test
    void wrongAnswerGivesNewCaptchaAndKicksAtMaxAttempts() throws Exception {
        start();
        // Bob shows that one wrong answer still leaves room to pass with the next code.
        Player bob = pending("Bob");
        answer(bob, "nope!");
        answer(bob, code(bob));
        assertTrue(shown("[Bob] title: \u00a7aVerified! | \u00a77Welcome to the server"));

        Player alice = pending("Alice");
        String first = code(alice);
        // The first map view is kept, so the check below can see that a wrong answer hands out a
        // new map.
        MapView firstMap = map(alice);
        answer(alice, "nope!");
        assertTrue(shown("[Alice] \u00a7c\u00a7lIncorrect! \u00a77Try again: \u00a7e\u00a7l" + code(alice)));
        assertTrue(shown("[Alice] \u00a77Attempts remaining: \u00a7c2"));
        assertNotSame(firstMap, map(alice));
        // After a new code is issued the first one counts as wrong. Three wrong answers therefore
        // trace 2 remaining, then 1, then a kick.
        answer(alice, first);
        assertTrue(shown("[Alice] \u00a77Attempts remaining: \u00a7c1"));
        answer(alice, "nope!");
        assertTrue(shown("[Alice] kicked: \u00a7c\u00a7lCaptcha verification failed\n\u00a77Too many failed attempts!"));
        // A kick goes through `quit`, which drops the player from the online list.
        assertNull(server.getPlayer("Alice"));
    }

    @Test
    void timeoutKicks() throws Exception {
        start("time-limit: 60", "time-limit: 5");
        Player alice = server.join("Alice");
        alice.getInventory().give(new ItemStack(Material.DIAMOND_SWORD));
        // Sixty ticks starts the captcha. Quitting hands back Alice's sword, spawn and mode, and
        // the server keeps that state for her rejoin.
        server.tick(60);
        server.quit(alice);
        pending("Alice");
        // The timer runs from when the captcha shows: 5 s is 100 ticks, so tick 99 gives no kick
        // and tick 100 does.
        server.tick(5 * 20 - 1);
        assertTrue(server.output.stream().noneMatch(line -> line.contains("kicked")));
        server.tick(1);
        assertTrue(shown("[Alice] kicked: \u00a7c\u00a7lCaptcha verification failed\n\u00a77Verification timeout!"));
        // The kick restores her state before she leaves, so her next join starts at spawn in
        // survival with the sword.
        assertEquals("world 0.0 64.0 0.0 SURVIVAL [DIAMOND_SWORD]", state(server.join("Alice")));
    }

    @Test
    void returningPlayerIsWelcomedBackAfterRestart() throws Exception {
        start();
        Player alice = pending("Alice");
        answer(alice, code(alice));
        server.stop();
        // A second server on the same folder reads verified-players.yml back.
        start();
        alice = pending("Alice");
        assertTrue(shown("[Alice] \u00a7a\u00a7lWelcome back! \u00a77You're already verified."));
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        // No code was ever shown to the returning player.
        assertNull(code(alice));
    }

    @Test
    void bypassGetsNoCaptcha() throws Exception {
        start();
        Player alice = pending("Alice", "captchaverify.bypass");
        assertEquals("world 0.0 64.0 0.0", alice.getLocation().toString());
        assertTrue(server.output.stream().noneMatch(line -> line.startsWith("[Alice]")));
    }

    @Test
    void alwaysValidateVerifiesOnEveryJoin() throws Exception {
        // Debug mode is turned on because the two info lines checked below are printed only with
        // it.
        start("debug-mode: false", "debug-mode: true");
        Player alice = pending("Alice", "captchaverifyz.alwaysvalidate");
        assertTrue(shown("[INFO] [CaptchaVerifyZ] Player Alice has alwaysvalidate permission - forcing verification"));
        answer(alice, code(alice));
        assertTrue(shown("[Alice] \u00a7a\u2713 Verification successful! You will need to verify again next time."));
        server.quit(alice);
        assertTrue(shown("[INFO] [CaptchaVerifyZ] Player Alice with alwaysvalidate permission quit - removed from verified list"));
        // Quitting removed her from the verified list, so this join puts her back in spectator for
        // a new captcha.
        alice = pending("Alice", "captchaverifyz.alwaysvalidate");
        assertEquals(GameMode.SPECTATOR, alice.getGameMode());
        server.stop();
        assertFalse(verifiedFile().contains(alice.getUniqueId().toString()));
    }

    @Test
    void pendingPlayerCannotRunCommandsOrLeave() throws Exception {
        start();
        Player alice = pending("Alice");
        // The command is cancelled before it runs, so the permission message never appears.
        server.command(alice, "/captchastats");
        assertTrue(shown("[Alice] \u00a7cPlease complete the captcha verification first!"));
        assertFalse(shown("[Alice] \u00a7cNo permission!"));
        // A move that keeps x and z goes through, even up to y 64. The move to x 1 is undone, and
        // she is put back at 0, -100, 0.
        server.move(alice, new Location(alice.getWorld(), 0, 64, 0));
        assertEquals("world 0.0 64.0 0.0", alice.getLocation().toString());
        server.move(alice, new Location(alice.getWorld(), 1, 64, 0));
        assertEquals("world 0.0 -100.0 0.0", alice.getLocation().toString());
    }

    @Test
    void chatThatIsNotPrivateReachesEveryoneOnce() throws Exception {
        // With private chat off, Bob must see exactly one copy, and the plugin also logs the line.
        start("private-chat: true", "private-chat: false");
        server.join("Bob", "captchaverify.bypass");
        server.chat(pending("Alice"), "hello");
        assertEquals(1, server.output.stream().filter("[Bob] <Alice> hello"::equals).count());
        assertTrue(shown("[Alice] <Alice> hello"));
        assertTrue(shown("[INFO] [CaptchaVerifyZ] <Alice> hello"));
    }

    @Test
    void mapShowsTheCode() throws Exception {
        start();
        Player alice = pending("Alice");
        // The map renders at 128 by 128 on a dark grey background. The code's text colours must
        // appear somewhere in the image.
        BufferedImage image = map(alice).render(alice);
        assertEquals(128, image.getWidth());
        assertEquals(128, image.getHeight());
        assertEquals(Color.DARK_GRAY.getRGB(), image.getRGB(0, 0));
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 128; y++) {
                colours.add(image.getRGB(x, y));
            }
        }
        assertTrue(colours.containsAll(List.of(Color.WHITE.getRGB(), Color.YELLOW.getRGB(), Color.LIGHT_GRAY.getRGB())));
    }

    @Test
    void quitGivesBackThePlayersState() throws Exception {
        start();
        Player alice = server.join("Alice");
        alice.getInventory().give(new ItemStack(Material.DIAMOND_SWORD));
        alice.setGameMode(GameMode.CREATIVE);
        server.tick(20);
        // Quitting while pending gives back her creative mode and sword, and clears her from the
        // pending count.
        server.quit(alice);
        assertEquals("world 0.0 64.0 0.0 CREATIVE [DIAMOND_SWORD]", state(alice));
        server.quit(server.join("Bob", "captchaverify.bypass"));
        // The console sender has every permission, so the stats command runs.
        server.command(server.console, "/captchastats");
        assertTrue(shown("[console] \u00a7ePending verifications: 0"));
        assertTrue(shown("[console] \u00a7eSession verified players: 0"));
        // A full minute passes with no kick for the departed player.
        server.tick(60 * 20);
        assertTrue(server.output.stream().noneMatch(line -> line.contains("kicked")));
    }

    @Test
    void reloadTakesNewSettingsWithPermission() throws Exception {
        start();
        // Carol has only the bypass permission, not the reload one.
        server.command(server.join("Carol", "captchaverify.bypass"), "/captchareload");
        assertTrue(shown("[Carol] \u00a7cNo permission!"));
        File config = new File(data(), "config.yml");
        // The file is edited on disk. After the reload, Alice's chat reaching Bob shows that
        // private chat was switched off.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("private-chat: true", "private-chat: false"));
        server.command(server.join("Bob", "captchaverify.bypass", "captchaverify.reload"), "/captchareload");
        assertTrue(shown("[Bob] \u00a7aConfiguration reloaded!"));
        server.chat(pending("Alice"), "hello");
        assertTrue(shown("[Bob] <Alice> hello"));
    }

    @Test
    void statsWithPermission() throws Exception {
        start();
        // Carol, with no bypass, also gets a captcha during the 20 ticks of `pending` below. That
        // makes two pending, so the one session-verified player must be Bob.
        server.command(server.join("Carol"), "/captchastats");
        assertTrue(shown("[Carol] \u00a7cNo permission!"));
        Player bob = server.join("Bob", "captchaverify.bypass", "captchaverify.stats");
        pending("Alice", "captchaverifyz.alwaysvalidate");
        server.command(bob, "/captchastats");
        // The last eight lines printed are the statistics block.
        int end = server.output.size();
        assertEquals(List.of("[Bob] \u00a76=== Captcha Statistics ===",
            "[Bob] \u00a7ePending verifications: 2",
            "[Bob] \u00a7eSession verified players: 1",
            "[Bob] \u00a7ePermanently verified players: 0",
            "[Bob] \u00a7eOnline players with always validate: 1",
            "[Bob] \u00a7eVerify-once-only enabled: true",
            "[Bob] \u00a7ePreserve inventory enabled: true",
            "[Bob] \u00a7ePrivate chat enabled: true"), server.output.subList(end - 8, end));
    }

    @Test
    void lineThatIsNoUuidIsSkippedAndStopSavesTheRest() throws Exception {
        UUID known = UUID.randomUUID();
        data().mkdirs();
        // The second line is not a UUID and must be skipped with a warning, leaving one loaded
        // player.
        Files.writeString(new File(data(), "verified-players.yml").toPath(), "verified-players:\n- not-a-uuid\n- " + known + "\n");
        start();
        assertTrue(shown("[WARNING] [CaptchaVerifyZ] Invalid UUID in verified-players.yml: not-a-uuid"));
        assertTrue(shown("[INFO] [CaptchaVerifyZ] Loaded 1 permanently verified players."));
        Player alice = server.join("Alice");
        alice.getInventory().give(new ItemStack(Material.DIAMOND_SWORD));
        server.tick(20);
        // Stopping while Alice is pending gives back her sword and spawn. The file is then saved
        // with only the valid UUID, in block style.
        server.stop();
        assertEquals("world 0.0 64.0 0.0 SURVIVAL [DIAMOND_SWORD]", state(alice));
        assertEquals("verified-players:\n- " + known + "\n", verifiedFile());
        assertTrue(shown("[INFO] [CaptchaVerifyZ] CaptchaVerifyZ has been disabled!"));
    }
}
