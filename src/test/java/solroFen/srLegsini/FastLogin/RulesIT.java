/*
 * Covers the decisions and failure paths behind the features: when a join is online, what happens
 * without a store, command checks for server, permission, cooldown and required premium, cache
 * countdown and capacity, the file store with the cache off, log archiving and unknown players.
 * Each test starts its own proxy through ProxyRun and judges it by printed lines and data files.
 * Cache or log files are prepared under data before start when a case needs them.
 */
package solroFen.srLegsini.FastLogin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solroFen.srLegsini.FastLogin.FeaturesIT.today;

/** The rules, branches and error paths that the features rest on. */
class RulesIT {

    /**
     * Printed when the proxy enables the plugin. Tests that call start() without started() wait
     * for it before checking startup results.
     */
    static final String ENABLED = "Enabled plugin SrL-FastLogin";

    @Test
    void onlineModeNeedsPremiumAndRequiredOrTheStoredFlag() throws Exception {
        // With required premium off, premium Notch still joins auth offline while his flag is
        // false. After the admin sets it and he rejoins, he goes online to lobby.
        try (ProxyRun proxy = new ProxyRun("Login.Premium.isRequired", false).started()) {
            assertTrue(proxy.send("join Notch", "Notch joined").contains("joined auth (online mode false"));
            proxy.send("fastlogin premium set Notch true", "Premium login enabled for Notch.");
            proxy.send("leave Notch", "Notch left");
            assertTrue(proxy.send("join Notch", "Notch joined").contains("joined lobby (online mode true"));
        }
    }

    @Test
    void withoutAStoreLoginIsRefusedOrTheProxyStops() throws Exception {
        // With no store a join is refused. With stopProxyIfNoDatabase the proxy must exit before
        // the banner, so this run uses start(), because started() would wait for a banner that
        // never comes.
        try (ProxyRun proxy = new ProxyRun("MySQL.dbOptions.databaseUsed", "None").started()) {
            proxy.send("join steve", "steve was disconnected: No database connection, try again later.");
        }
        try (ProxyRun proxy = new ProxyRun("MySQL.dbOptions.databaseUsed", "None", "MySQL.dbOptions.stopProxyIfNoDatabase", true).start()) {
            assertTrue(proxy.exited());
            assertFalse(proxy.printed("Thank you for using my plugin!"));
        }
    }

    @Test
    void mainCommandChecksServerAndPermissionsOfPlayers() throws Exception {
        // auth is blacklisted and cracked steve lands there. Notch on lobby is refused without
        // fastlogin.admin, and with fastlogin.admin.premium.get alone the get is still refused
        // until fastlogin.admin.premium.set is granted too.
        try (ProxyRun proxy = new ProxyRun("Plugin.Commands.mainCommand.ServerBlacklist", Collections.singletonList("auth")).started()) {
            proxy.send("join steve", "steve joined auth");
            proxy.send("join Notch", "Notch joined lobby");
            proxy.send("as steve fastlogin", "[steve] This command is not available in this server.");
            proxy.send("as Notch fastlogin", "[Notch] You do not have permission.");
            proxy.type("perm Notch fastlogin.admin");
            proxy.type("perm Notch fastlogin.admin.premium.get");
            proxy.send("as Notch fastlogin premium get Notch", "[Notch] You do not have permission.");
            proxy.type("perm Notch fastlogin.admin.premium.set");
            proxy.send("as Notch fastlogin premium get Notch", "[Notch] Notch does not log in as premium.");
        }
    }

    @Test
    void toggleRefusals() throws Exception {
        // The default required premium refuses the toggle even with permission, and the console
        // can't toggle at all.
        try (ProxyRun proxy = new ProxyRun().started()) {
            proxy.send("join Notch", "Notch joined");
            proxy.type("perm Notch fastlogin.premium");
            proxy.send("as Notch premium", "[Notch] Premium login is required on this server.");
            proxy.send("premium", "Only players can use this command.");
        }
        // Required premium and the kick are off, and auth is blacklisted for the toggle. Notch,
        // stored false, lands on auth and is refused first for permission, then for the server.
        // After the admin set and a rejoin to lobby, his toggle disables premium login, and an
        // immediate repeat hits the cooldown.
        try (ProxyRun proxy = new ProxyRun("Login.Premium.isRequired", false, "Functions.kickOnPremiumConditionChange", false,
                "Plugin.Commands.togglePremiumMode.ServerBlacklist", Collections.singletonList("auth")).started()) {
            proxy.send("join Notch", "Notch joined auth");
            proxy.send("as Notch premium", "[Notch] You do not have permission.");
            proxy.type("perm Notch fastlogin.premium");
            proxy.send("as Notch premium", "[Notch] This command is not available in this server.");
            proxy.send("fastlogin premium set Notch true", "Premium login enabled for Notch.");
            proxy.send("leave Notch", "Notch left");
            proxy.send("join Notch", "Notch joined lobby");
            proxy.send("as Notch premium", "[Notch] Your premium login is now disabled.");
            proxy.send("as Notch premium", "[Notch] Wait ");
        }
    }

    @Test
    void cacheCountsDownEachMinuteAndKeepsItsCapacity() throws Exception {
        // Seeds a cache of capacity 2 with rows gone at 1 and kept at 5. Notch is cached and
        // steve's join hits the limit. After one cleanup, awaited for up to 80 s, each counter
        // drops by one: gone goes 1 to 0 and is removed, kept goes 5 to 4, and Notch goes 300 to
        // 299.
        try (ProxyRun proxy = new ProxyRun()) {
            Files.createDirectories(proxy.data.resolve("caching"));
            Files.write(proxy.data.resolve("caching/cache.yml"), Arrays.asList("Configuration:", "  Enable: true", "  Debug: true",
                    "  Users:", "    inCaching: 1", "    maxCaching: 2", "CachingList:", "- gone:false:false:1", "- kept:true:false:5"));
            proxy.started();
            proxy.send("join Notch", "Notch joined");
            proxy.send("join steve", "The cache file has reached its limit");
            proxy.await("Residual information has been removed from the cache.", 0, 80);
            String cache = proxy.file("caching/cache.yml");
            assertFalse(cache.contains("gone") || cache.contains("steve"), cache);
            assertTrue(cache.contains("kept:true:false:4") && cache.contains("Notch:true:false:299"), cache);
            assertTrue(cache.contains("inCaching: 1"), cache);
        }
    }

    @Test
    void withTheCacheOffTheFileStoreAnswersAndToggles() throws Exception {
        // Enable: false turns the cache off, so set, get and the toggle must all be served by the
        // file store.
        try (ProxyRun proxy = new ProxyRun("Login.Premium.isRequired", false)) {
            Files.createDirectories(proxy.data.resolve("caching"));
            Files.write(proxy.data.resolve("caching/cache.yml"), Arrays.asList("Configuration:", "  Enable: false"));
            proxy.started();
            proxy.send("join Notch", "Notch joined");
            proxy.send("fastlogin premium set Notch true", "Premium login enabled for Notch.");
            proxy.send("fastlogin premium get Notch", "Notch logs in as premium.");
            proxy.type("perm Notch fastlogin.premium");
            proxy.send("as Notch premium", "[Notch] Your premium login is now disabled.");
            assertTrue(proxy.file("save/Users.yml").contains("Notch:069a79f4-44e9-4726-a5be-fca90e38aaf5:false:"));
        }
    }

    @Test
    void logArchivesTakeTheNextFreeNameOrAZipOrAreRemoved() throws Exception {
        // Today's -0 archive already exists, so the leftover log takes -1 and -0 keeps its
        // content.
        try (ProxyRun proxy = new ProxyRun()) {
            Path logs = Files.createDirectories(proxy.data.resolve("logs"));
            Files.write(logs.resolve("lates.yml"), Collections.singletonList("last run"));
            Files.write(logs.resolve(today() + "-0.yml"), Collections.singletonList("older run"));
            proxy.start().await(ENABLED);
            assertEquals("last run\n", proxy.file("logs/" + today() + "-1.yml"));
            assertEquals("older run\n", proxy.file("logs/" + today() + "-0.yml"));
        }
        // With Compress on, the archive becomes today's -0.zip holding a -0.yml entry, and no
        // plain -0.yml remains.
        try (ProxyRun proxy = new ProxyRun("Functions.Logs.Compress", true)) {
            Path logs = Files.createDirectories(proxy.data.resolve("logs"));
            Files.write(logs.resolve("lates.yml"), Collections.singletonList("last run"));
            proxy.start().await(ENABLED);
            assertFalse(Files.exists(logs.resolve(today() + "-0.yml")));
            try (ZipFile zip = new ZipFile(logs.resolve(today() + "-0.zip").toFile())) {
                assertTrue(zip.getEntry(today() + "-0.yml") != null);
            }
        }
        // With removeOldsLogs on, startup reports two residual files deleted and the older -0
        // archive is gone.
        try (ProxyRun proxy = new ProxyRun("Functions.Logs.removeOldsLogs", true)) {
            Path logs = Files.createDirectories(proxy.data.resolve("logs"));
            Files.write(logs.resolve("lates.yml"), Collections.singletonList("last run"));
            Files.write(logs.resolve(today() + "-0.yml"), Collections.singletonList("older run"));
            proxy.start().await("FastLogin - 2 Residual files were deleted.");
            assertFalse(Files.exists(logs.resolve(today() + "-0.yml")));
        }
    }

    @Test
    void premiumSetAndGetRefuseAnUnknownPlayerInBothStores() throws Exception {
        // Both runs are built before the loop, so the MySQL run's folder and sockets exist while
        // the file-store run goes; each is closed by its own try.
        for (ProxyRun run : Arrays.asList(new ProxyRun(), new ProxyRun().mysql())) {
            try (ProxyRun proxy = run.start()) {
                proxy.await(ENABLED);
                proxy.send("fastlogin premium set nobody true", "Player nobody not found.");
                proxy.send("fastlogin premium get nobody", "Player nobody not found.");
            }
        }
    }
}
