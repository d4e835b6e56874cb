/*
 * Exercises each plugin feature end to end: every test opens a ProxyRun, types console commands
 * such as join, as, perm and fastlogin, and either waits for a printed line or reads a file under
 * the plugin's data folder. Tests that need prepared files write them under proxy.data before
 * starting, because config.yml is saved and the process launched only in start(). Closing a run
 * types "end", waits for the exit and closes both lobby sockets.
 */
package solroFen.srLegsini.FastLogin;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.UUID;

import fastlogin.stubs.Lobby;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a feature, each through the plugin as the stand-in proxy loads it, in the File store. */
class FeaturesIT {

    /**
     * Today's date as yyyy-MM-dd, taken in GMT rather than the machine's zone. This is the form
     * expected at the end of Users.yml rows and in log archive names.
     */
    static String today() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    @Test
    void startUpCopiesTheDefaultsPicksTheStoreAndPrintsTheBanner() throws Exception {
        try (ProxyRun proxy = new ProxyRun().started()) {
            // Both waits search from the run's first line, so they pass wherever these lines fall
            // relative to the banner that started() already waited for.
            proxy.await("Premium login required");
            proxy.await("the internal FileDB module will be used");
            assertTrue(proxy.file("lang.yml").contains("noSuccessConnection"));
            assertTrue(proxy.file("save/Users.yml").contains("fastlogin"));
            assertTrue(proxy.file("caching/cache.yml").contains("maxCaching: 32"));
            assertTrue(proxy.file("logs/lates.yml").contains("Plugin startup."));
        }
    }

    @Test
    void preLoginTellsPremiumFromCrackedRegistersAndRefusesBadNames() throws Exception {
        try (ProxyRun proxy = new ProxyRun().started()) {
            // Notch and jeb_ are the only names the profile service knows at first, so Notch joins
            // in online mode and steve offline. "bad-name!" is refused for its name.
            assertTrue(proxy.send("join Notch", "Notch joined").contains("online mode true"));
            assertTrue(proxy.send("join steve", "steve joined").contains("online mode false"));
            assertTrue(proxy.send("join bad-name!", "bad-name! was refused").contains("does not meet the necessary requirements"));
            String users = proxy.file("save/Users.yml");
            // A stored row holds name, dashed id, toggle flag and join date. Cracked steve gets no
            // row at all.
            assertTrue(users.contains("Notch:069a79f4-44e9-4726-a5be-fca90e38aaf5:false:" + today()), users);
            assertFalse(users.contains("steve"), users);
        }
    }

    @Test
    void loginGivesTheOfflineUuidAndPrintsTheConsoleLine() throws Exception {
        try (ProxyRun proxy = new ProxyRun("Functions.DoNotUsePremiumUUID", true).started()) {
            // With DoNotUsePremiumUUID on, the expected id is the name-based (MD5, version 3) UUID
            // of "OfflinePlayer:Notch" in UTF-8, not Notch's id from the profile service.
            UUID offline = UUID.nameUUIDFromBytes("OfflinePlayer:Notch".getBytes(StandardCharsets.UTF_8));
            assertTrue(proxy.send("join Notch", "Notch joined").contains("uuid " + offline));
            proxy.await("FastLogin - Notch logged in as premium.");
            proxy.send("join steve", "FastLogin - steve logged in as cracked.");
        }
    }

    @Test
    void routesPremiumToLobbyCrackedToAuthAndRefusesWhenNoLobbyAnswers() throws Exception {
        try (ProxyRun proxy = new ProxyRun().started()) {
            // Premium players go to lobby and cracked ones to auth. After auth's socket closes and
            // 7 s pass for the lobby pings to notice, a premium join still lands on lobby while a
            // cracked one is disconnected. Once lobby is closed too, kim's join is refused
            // outright.
            assertTrue(proxy.send("join Notch", "Notch joined").contains("joined lobby"));
            assertTrue(proxy.send("join steve", "steve joined").contains("joined auth"));
            proxy.auth.close();
            Thread.sleep(7000);
            assertTrue(proxy.send("join jeb_", "jeb_ joined").contains("joined lobby"));
            proxy.send("join bob", "bob was disconnected: No lobby is available");
            proxy.lobby.close();
            Thread.sleep(7000);
            assertTrue(proxy.send("join kim", "kim was refused").contains("No lobby is available"));
        }
    }

    @Test
    void joinMessagesFollowTheJoin() throws Exception {
        try (ProxyRun proxy = new ProxyRun().started()) {
            // type does not wait, and await searches from the run's start, so the two Notch lines
            // are found in either order.
            proxy.type("join Notch");
            proxy.await("[Notch action bar] Logged in as premium");
            proxy.await("[Notch] Welcome! Your premium account has been registered.");
            proxy.send("join steve", "[steve action bar] Logged in as cracked");
            // kim is typed and bob sent straight after, so the two joins overlap. The 3 s pause
            // lets late messages arrive before each count must be exactly one, neither lost nor
            // doubled.
            proxy.type("join kim");
            proxy.send("join bob", "[bob action bar] Logged in as cracked");
            Thread.sleep(3000);
            assertEquals(1, proxy.count("[kim action bar]"));
            assertEquals(1, proxy.count("[bob action bar]"));
        }
    }

    @Test
    void aRefusedFirstJoinDoesNotHoldBackTheNextWelcome() throws Exception {
        try (ProxyRun proxy = new ProxyRun().started()) {
            // The port is kept so a new lobby can listen where servers.txt points the proxy.
            // Notch's first join is refused while no lobby answers, and after the lobby returns
            // jeb_ must still get the welcome.
            int port = proxy.lobby.getLocalPort();
            proxy.lobby.close();
            Thread.sleep(7000);
            proxy.send("join Notch", "Notch was disconnected");
            try (ServerSocket lobby = Lobby.listen(port)) {
                Thread.sleep(7000);
                proxy.send("join jeb_", "[jeb_] Welcome! Your premium account has been registered.");
            }
        }
    }

    @Test
    void mainCommandFromTheConsole() throws Exception {
        try (ProxyRun proxy = new ProxyRun().started()) {
            // Bare fastlogin prints the usage. Notch's stored flag starts false, and setting it
            // true both answers the console and tells Notch.
            proxy.send("fastlogin", "/fastlogin premium set|get <player>");
            proxy.send("fastlogin reload", "Configuration reloaded.");
            proxy.send("join Notch", "Notch joined");
            proxy.send("fastlogin premium get Notch", "Notch does not log in as premium.");
            proxy.send("fastlogin premium set Notch true", "Premium login enabled for Notch.");
            proxy.await("[Notch] Your premium login is now enabled.");
            proxy.send("fastlogin premium get Notch", "Notch logs in as premium.");
        }
    }

    @Test
    void tabCompletesTheMainCommand() throws Exception {
        try (ProxyRun proxy = new ProxyRun().started()) {
            proxy.type("join Notch");
            proxy.await("[Notch] Welcome!");
            // Each tab line ends in a space so the next word is completed. next returns the first
            // line printed after typing, and words makes a set of it so suggestion order doesn't
            // matter. steve, who never joined, gets an empty line.
            assertEquals(new HashSet<>(Arrays.asList("reload", "premium")), words(proxy.next("tab fastlogin ")));
            assertEquals(new HashSet<>(Arrays.asList("set", "get")), words(proxy.next("tab fastlogin premium ")));
            assertEquals(Collections.singleton("Notch"), words(proxy.next("tab fastlogin premium set ")));
            assertEquals(new HashSet<>(Arrays.asList("true", "false")), words(proxy.next("tab fastlogin premium set Notch ")));
            assertEquals("", proxy.next("tab fastlogin premium set steve "));
        }
    }

    /**
     * Splits on single spaces; an empty line gives a set holding only the empty string.
     */
    static HashSet<String> words(String line) {
        return new HashSet<>(Arrays.asList(line.split(" ")));
    }

    @Test
    void toggleSwitchesAPremiumPlayerAndRefusesACrackedOne() throws Exception {
        // Required premium is off so the toggle may run. Premium Notch's toggle enables his
        // premium login, kicks him to reconnect, and writes true to his stored row and to the
        // third field of his cache row, while cracked steve is refused.
        try (ProxyRun proxy = new ProxyRun("Login.Premium.isRequired", false).started()) {
            proxy.send("join Notch", "Notch joined");
            proxy.send("join steve", "steve joined");
            proxy.type("perm Notch fastlogin.premium");
            proxy.type("perm steve fastlogin.premium");
            proxy.send("as Notch premium", "[Notch] Your premium login is now enabled.");
            proxy.await("Notch was disconnected: Your login mode changed, please reconnect.");
            assertTrue(proxy.file("save/Users.yml").contains("Notch:069a79f4-44e9-4726-a5be-fca90e38aaf5:true:"));
            assertTrue(proxy.file("caching/cache.yml").contains("Notch:true:true:"));
            proxy.send("as steve premium", "[steve] Only premium players can use this command.");
        }
    }

    @Test
    void cacheHoldsEachJoinedName() throws Exception {
        // After two joins each name has a cache row of name, premium, toggle and a counter
        // starting at 300, and inCaching counts the two rows.
        try (ProxyRun proxy = new ProxyRun().started()) {
            proxy.send("join Notch", "Notch joined");
            proxy.send("join steve", "steve joined");
            String cache = proxy.file("caching/cache.yml");
            assertTrue(cache.contains("Notch:true:false:300") && cache.contains("steve:false:false:300"), cache);
            assertTrue(cache.contains("inCaching: 2"), cache);
        }
        try (ProxyRun proxy = new ProxyRun()) {
            // This run starts from a cache.yml that is not valid YAML, an unclosed quote, and must
            // still record Notch's join.
            Files.createDirectories(proxy.data.resolve("caching"));
            Files.write(proxy.data.resolve("caching/cache.yml"), Collections.singletonList("Configuration: \""));
            proxy.started();
            proxy.send("join Notch", "Notch joined");
            assertTrue(proxy.file("caching/cache.yml").contains("Notch:true:false:300"));
        }
    }

    @Test
    void commandCooldownRunsOut() throws Exception {
        try (ProxyRun proxy = new ProxyRun().started()) {
            proxy.send("join Notch", "Notch joined");
            proxy.type("perm Notch fastlogin.admin");
            // A second call right away gets "Wait"; after 3.5 s the help shows again.
            proxy.send("as Notch fastlogin", "[Notch] FastLogin help:");
            proxy.send("as Notch fastlogin", "[Notch] Wait ");
            Thread.sleep(3500);
            proxy.send("as Notch fastlogin", "[Notch] FastLogin help:");
        }
    }

    @Test
    void premiumCheckRepairsAPlayerTheProfileServiceNowKnows() throws Exception {
        try (ProxyRun proxy = new ProxyRun().started()) {
            // Alex is unknown at first and so cracked. Appending him to ACCOUNTS lets the profile
            // service answer for him, and the plugin must then repair his cache and store rows.
            // ACCOUNTS is shared by every run in this JVM, so Alex stays known for later tests.
            assertTrue(proxy.send("join Alex", "Alex joined").contains("online mode false"));
            Files.write(ProxyRun.ACCOUNTS, Collections.singletonList("Alex 6ab43178-89fd-4905-97f6-0f67d9d76fd9"), StandardOpenOption.APPEND);
            proxy.await("[Alex] Your premium status was repaired.");
            assertTrue(proxy.file("caching/cache.yml").contains("Alex:true:false:"));
            assertTrue(proxy.file("save/Users.yml").contains("Alex:6ab43178-89fd-4905-97f6-0f67d9d76fd9:false:"));
        }
    }

    @Test
    void startUpArchivesTheLastLog() throws Exception {
        try (ProxyRun proxy = new ProxyRun()) {
            // The leftover lates.yml must move to today's -0 archive with its content intact, and
            // a fresh lates.yml must be started.
            Files.createDirectories(proxy.data.resolve("logs"));
            Files.write(proxy.data.resolve("logs/lates.yml"), Collections.singletonList("last run"));
            proxy.started();
            assertEquals("last run\n", proxy.file("logs/" + today() + "-0.yml"));
            assertTrue(proxy.file("logs/lates.yml").contains("Plugin startup."));
        }
    }

    @Test
    void fileStoreKeepsPlayersFlagAndLoginDate() throws Exception {
        try (ProxyRun proxy = new ProxyRun().started()) {
            proxy.send("join Notch", "Notch joined");
            proxy.send("fastlogin premium set Notch true", "Premium login enabled for Notch.");
            String users = proxy.file("save/Users.yml");
            assertTrue(users.contains("Notch:069a79f4-44e9-4726-a5be-fca90e38aaf5:true:" + today()), users);
        }
    }

    @Test
    void updateCheckReportsItsFailure() throws Exception {
        // Uses start() rather than started(), so only the failure line is awaited, wherever it
        // falls relative to the banner.
        try (ProxyRun proxy = new ProxyRun().start()) {
            proxy.await("FastLogin - Could not check for updates!");
        }
    }

    @Test
    void endDisablesThePluginAndExits() throws Exception {
        try (ProxyRun proxy = new ProxyRun().started()) {
            // The process must exit within exited()'s 15 s; close then finds it stopped and only
            // closes the sockets.
            proxy.send("end", "FastLogin - Deactivated correctly.");
            assertTrue(proxy.exited());
        }
    }
}
