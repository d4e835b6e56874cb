package solroFen.srLegsini.FastLogin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import fastlogin.stubs.Lobby;
import fastlogin.stubs.ProfileService;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * One run of the stand-in proxy with the built plugin, as a child process in a temporary folder
 * with two lobbies ("lobby", "auth") and the profile service shared by all runs. It types console
 * lines and reads what the proxy prints.
 */
class ProxyRun implements AutoCloseable {

    static final Path ACCOUNTS;
    private static final HttpServer PROFILE;

    static {
        try {
            ACCOUNTS = Files.createTempFile("accounts", ".txt");
            Files.write(ACCOUNTS, Arrays.asList("Notch 069a79f4-44e9-4726-a5be-fca90e38aaf5", "jeb_ 853c80ef-3c37-49fd-aa49-938b674adae6"));
            PROFILE = ProfileService.start(0, ACCOUNTS);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    final Path data;
    final ServerSocket lobby = Lobby.listen(0);
    final ServerSocket auth = Lobby.listen(0);
    final Configuration config;
    private final Path dir = Files.createTempDirectory("proxy");
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private Process process;
    private Writer console;

    /** settings: pairs of a config.yml path and its value for this run. */
    ProxyRun(Object... settings) throws IOException {
        data = Files.createDirectories(dir.resolve("plugins/SrL-FastLogin"));
        Files.copy(Paths.get(System.getProperty("pluginJar")), dir.resolve("plugins/SrL-FastLogin.jar"));
        Files.write(dir.resolve("servers.txt"), Arrays.asList("lobby 127.0.0.1:" + lobby.getLocalPort(), "auth 127.0.0.1:" + auth.getLocalPort()));
        config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File("src/main/resources/config.yml"));
        config.set("Functions.profileApiUrl", "http://127.0.0.1:" + PROFILE.getAddress().getPort() + "/users/profiles/minecraft/");
        for (int i = 0; i < settings.length; i += 2)
            config.set((String) settings[i], settings[i + 1]);
    }

    /** Switches this run to the MySQL store, in a database of its own. */
    ProxyRun mysql() {
        config.set("MySQL.dbOptions.databaseUsed", "MySQL");
        config.set("MySQL.Connection.Database", "it_" + dir.getFileName().toString().replaceAll("\\W", ""));
        config.set("MySQL.Connection.Username", "fastlogin");
        config.set("MySQL.Connection.Password", "fastlogin");
        return this;
    }

    ProxyRun start() throws IOException {
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, data.resolve("config.yml").toFile());
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", System.getProperty("proxyJar"))
                .directory(dir.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; )
                    output.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    /** Starts, then waits for the banner and for the first lobby pings after it. */
    ProxyRun started() throws Exception {
        start();
        await("Thank you for using my plugin!");
        Thread.sleep(2000);
        return this;
    }

    void type(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    /** The first line, from the run's start, that holds text; fails after 20 s. */
    String await(String text) throws InterruptedException {
        return await(text, 0, 20);
    }

    /** Types a line and waits for a line printed after it that holds text. */
    String send(String line, String text) throws Exception {
        int from = output.size();
        type(line);
        return await(text, from, 20);
    }

    /** Types a line and returns the first line printed after it. */
    String next(String line) throws Exception {
        int from = output.size();
        type(line);
        return await("", from, 20);
    }

    String await(String text, int from, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < deadline) {
            synchronized (output) {
                for (String line : output.subList(from, output.size()))
                    if (line.contains(text))
                        return line;
            }
            Thread.sleep(100);
        }
        return fail("no line with \"" + text + "\" in:\n" + String.join("\n", output));
    }

    boolean printed(String text) {
        synchronized (output) {
            return output.stream().anyMatch(line -> line.contains(text));
        }
    }

    long count(String text) {
        synchronized (output) {
            return output.stream().filter(line -> line.contains(text)).count();
        }
    }

    String file(String path) throws IOException {
        return new String(Files.readAllBytes(data.resolve(path)), StandardCharsets.UTF_8);
    }

    /** The rows of the run's Users table, each as "Username UUID premiumLogin". */
    List<String> users() throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/" + config.getString("MySQL.Connection.Database"), "fastlogin", "fastlogin");
             ResultSet row = db.createStatement().executeQuery("SELECT Username, UUID, premiumLogin FROM Users ORDER BY id")) {
            while (row.next())
                rows.add(row.getString(1) + " " + row.getString(2) + " " + row.getString(3));
        }
        return rows;
    }

    /** Waits for the proxy to exit, and says whether it did within 15 s. */
    boolean exited() throws InterruptedException {
        return process.waitFor(15, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        if (process != null && process.isAlive()) {
            type("end");
            if (!exited())
                process.destroyForcibly();
        }
        lobby.close();
        auth.close();
    }
}
