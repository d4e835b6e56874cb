/*
 * Checks the MySQL store and the plugin's API. mysql() points each run at a database named after
 * its temporary folder, and users() reads the Users table back over JDBC at localhost:3306 so rows
 * can be compared with the typed commands. The API test compiles and jars a second plugin at run
 * time, places it in the plugins folder before start, and calls it through its console command.
 */
package solroFen.srLegsini.FastLogin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The MySQL store against the MariaDB that .ci/run starts, and the API that rests on it. */
class MySqlIT {

    /**
     * Notch's row as users() prints it, lacking only the premiumLogin text "true" or "false".
     */
    static final String NOTCH = "Notch 069a79f4-44e9-4726-a5be-fca90e38aaf5 ";

    @Test
    void mySqlStoreCreatesItsTableAndKeepsPlayers() throws Exception {
        // Required premium is off so Notch may toggle. His flag is false after joining, true after
        // the admin set, and false again after his own toggle. Cracked steve never gets a row.
        try (ProxyRun proxy = new ProxyRun("Login.Premium.isRequired", false).mysql().started()) {
            proxy.await("The connection to MySQL was established correctly");
            proxy.await("the internal MySQL module will be used");
            proxy.send("join Notch", "Notch joined");
            proxy.send("join steve", "steve joined");
            assertEquals(Collections.singletonList(NOTCH + "false"), proxy.users());
            proxy.send("fastlogin premium set Notch true", "Premium login enabled for Notch.");
            assertEquals(Collections.singletonList(NOTCH + "true"), proxy.users());
            proxy.type("perm Notch fastlogin.premium");
            proxy.send("as Notch premium", "[Notch] Your premium login is now disabled.");
            assertEquals(Collections.singletonList(NOTCH + "false"), proxy.users());
        }
    }

    /** A second plugin, packed by the test, calls the API for an online player's connection. */
    @Test
    void apiAnswersAnotherPlugin() throws Exception {
        // mysql() is called without started(), so the jar sits in plugins (data's parent) before
        // the proxy loads. The checks expect getToggleMode to follow the stored flag, and
        // verifiPlayerAccount to give null for cracked steve.
        try (ProxyRun proxy = new ProxyRun("Login.Premium.isRequired", false).mysql()) {
            packApiPlugin(proxy.data.getParent());
            proxy.started();
            proxy.send("join Notch", "Notch joined");
            proxy.send("join steve", "steve joined");
            proxy.send("apicheck Notch", "toggle false, account true");
            proxy.send("apicheck steve", "toggle false, account null");
            proxy.send("fastlogin premium set Notch true", "Premium login enabled for Notch.");
            proxy.send("apicheck Notch", "toggle true, account true");
        }
    }

    /**
     * Writes ApiCheck's source and plugin.yml to a temporary folder and compiles it with the
     * system compiler on the test classpath; a JDK is needed, and exit code 0 means success. It
     * then jars every regular non-.java file, the class and plugin.yml, under its path relative to
     * that folder.
     */
    static void packApiPlugin(Path plugins) throws Exception {
        Path source = Files.createTempDirectory("apicheck");
        Files.createDirectories(source.resolve("apicheck"));
        Files.write(source.resolve("apicheck/ApiCheck.java"), Arrays.asList(
                "package apicheck;",
                "import net.md_5.bungee.api.CommandSender;",
                "import net.md_5.bungee.api.chat.TextComponent;",
                "import net.md_5.bungee.api.connection.PendingConnection;",
                "import net.md_5.bungee.api.plugin.Command;",
                "import net.md_5.bungee.api.plugin.Plugin;",
                "import solroFen.srLegsini.FastLogin.MClass;",
                "public class ApiCheck extends Plugin {",
                "  public void onEnable() {",
                "    getProxy().getPluginManager().registerCommand(this, new Command(\"apicheck\") {",
                "      public void execute(CommandSender sender, String[] args) {",
                "        PendingConnection con = getProxy().getPlayer(args[0]).getPendingConnection();",
                "        sender.sendMessage(new TextComponent(\"toggle \" + MClass.SRL_FASTLOGIN_API.getToggleMode(con)",
                "            + \", account \" + MClass.SRL_FASTLOGIN_API.verifiPlayerAccount(con)));",
                "      }",
                "    });",
                "  }",
                "}"));
        // depend makes the proxy enable SrL-FastLogin before ApiCheck.
        Files.write(source.resolve("plugin.yml"), Arrays.asList("name: ApiCheck", "main: apicheck.ApiCheck", "version: 1", "depend: [SrL-FastLogin]"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), source.resolve("apicheck/ApiCheck.java").toString()));
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.filter(file -> !file.toString().endsWith(".java") && Files.isRegularFile(file)).collect(Collectors.toList());
        }
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("ApiCheck.jar")))) {
            for (Path file : files) {
                // Backslashes become slashes so entry names stay valid when built on Windows.
                jar.putNextEntry(new JarEntry(source.relativize(file).toString().replace('\\', '/')));
                jar.write(Files.readAllBytes(file));
                jar.closeEntry();
            }
        }
    }
}
