/*
 * Proxy plugin entry point that wires the login system together at enable and tears it down at
 * disable. onEnable keeps a strict order: static plugin reference, configuration, log rotation,
 * premium cache load and refresh, storage backend choice, server selector and cache decay,
 * listeners and commands, a delayed console report, then the public API and premium check, with
 * ServerIsRunning set last. The static FileDB and MySQLUsed flags chosen here steer the lookups in
 * MessageUtils. onDisable clears the running flag, stops the shared executor and closes the MySQL
 * connection.
 */
package solroFen.srLegsini.FastLogin;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Plugin;

import solroFen.srLegsini.FastLogin.API.SrLFastLoginAPI;
import solroFen.srLegsini.FastLogin.commands.PremiumCommand;
import solroFen.srLegsini.FastLogin.commands.ToggleCommand;
import solroFen.srLegsini.FastLogin.core.CacheDecayTask;
import solroFen.srLegsini.FastLogin.core.PremiumCache;
import solroFen.srLegsini.FastLogin.core.PremiumStatusChecker;
import solroFen.srLegsini.FastLogin.core.ServerSelector;
import solroFen.srLegsini.FastLogin.database.UsersConfig;
import solroFen.srLegsini.FastLogin.listeners.LoginListener;
import solroFen.srLegsini.FastLogin.listeners.ServerConnectListener;
import solroFen.srLegsini.FastLogin.listeners.PreLoginListener;
import solroFen.srLegsini.FastLogin.util.MessageUtils;
import solroFen.srLegsini.FastLogin.util.UpdateChecker;

import static solroFen.srLegsini.FastLogin.core.LogManager.rotateLogs;
import static solroFen.srLegsini.FastLogin.core.LogManager.writeLog;
import static solroFen.srLegsini.FastLogin.database.MySqlConnector.getConnection;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.booleanToText;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.toComponents;

public class MClass extends Plugin {

    /**
     * Set first in onEnable and cleared in onDisable; ConfigLoader reads it while initializing, so
     * it must be set before the configs load.
     */
    public static MClass plugin;
    public static SrLFastLoginAPI SRL_FASTLOGIN_API;
    /**
     * Taken from the proxy console when the class initializes; every console message in this class
     * goes through it.
     */
    public static CommandSender sender = BungeeCord.getInstance().getConsole();
    public static ServerSelector multiLobbySystem;
    /**
     * onEnable sets at most one of FileDB and MySQLUsed to true; if it sets neither, the storage
     * lookups in MessageUtils fall through to false.
     */
    public static Boolean FileDB = false;
    public static Boolean MySQLUsed = false;
    public static Boolean ServerIsRunning = false;
    public Boolean allowRegister = true;
    private Map<String, String> settings = new HashMap<>();
    public List<String> successMessage = new ArrayList<>();
    public List<String> errorMessage = new ArrayList<>();

    @Override
    public void onEnable() {
        plugin = this;
        ConfigLoader.loadConfigs();
        rotateLogs();
        PremiumCache.loadCache();
        PremiumCache.scheduleRefresh();

        // The backend name is compared case-insensitively, so "mysql" or "file" also match.
        if (ConfigLoader.config.getString("MySQL.dbOptions.databaseUsed").equalsIgnoreCase("MySQL")) {
            getConnection();
            MySQLUsed = true;
            successMessage.add("&5FastLogin &6- &3the internal MySQL module will be used");
            writeLog("MySQLConnection/INFO", "FastLogin - the internal MySQL module will be used");
        } else {
            if (ConfigLoader.config.getString("MySQL.dbOptions.databaseUsed").equalsIgnoreCase("File")) {
                UsersConfig.getConfig();
                FileDB = true;
                successMessage.add("&5FastLogin &6- &3the internal FileDB module will be used");
                writeLog("MySQLConnection/INFO", "FastLogin - the internal FileDB module will be used");
            } else {
                // With an unknown backend name and stopProxyIfNoDatabase false, startup goes on
                // with no storage backend.
                if (ConfigLoader.config.getBoolean("MySQL.dbOptions.stopProxyIfNoDatabase")) {
                    writeLog("MClass/Error", "FastLogin - Error configuring the database.");
                    getProxy().stop();
                }
            }
        }

        multiLobbySystem = new ServerSelector();
        multiLobbySystem.start();
        CacheDecayTask.start();

        getProxy().getPluginManager().registerListener(this, new PreLoginListener());
        getProxy().getPluginManager().registerListener(this, new LoginListener());
        getProxy().getPluginManager().registerListener(this, new ServerConnectListener());
        // Each alias listed in config becomes its own lowercased command instance; an empty list
        // registers none.
        for (String cmd : ConfigLoader.config.getStringList("Plugin.Commands.togglePremiumMode.Commands")) {
            getProxy().getPluginManager().registerCommand(this, new ToggleCommand(cmd.toLowerCase()));
        }
        for (String cmd : ConfigLoader.config.getStringList("Plugin.Commands.mainCommand.Commands")) {
            getProxy().getPluginManager().registerCommand(this, new PremiumCommand(cmd.toLowerCase()));
        }

        welcomeMessage();

        SRL_FASTLOGIN_API = new SrLFastLoginAPI();
        PremiumStatusChecker.startPremiumCheck();
        ServerIsRunning = true;
        writeLog("MClass/INFO", "Plugin startup.");
    }

    private void welcomeMessage() {
        // settings is a HashMap, so the report lines come out in hash order, not in the order they
        // are put here.
        settings.put("&3Premium login required", booleanToText(ConfigLoader.config.getBoolean("Login.Premium.isRequired")));
        settings.put("&3Stop the server without MySQL", booleanToText(ConfigLoader.config.getBoolean("MySQL.dbOptions.stopProxyIfNoDatabase")));
        settings.put("&3Do not use premium UUID", booleanToText(ConfigLoader.config.getBoolean("Functions.DoNotUsePremiumUUID")));
        settings.put("&3System of logs", booleanToText(ConfigLoader.config.getBoolean("Functions.Logs.Enable")));
        // Runs once, four seconds after enable, so messages added to successMessage during
        // onEnable are already present.
        BungeeCord.getInstance().getScheduler().schedule(plugin, () -> {
            sender.sendMessage(toComponents(" "));
            sender.sendMessage(toComponents("&b&lFastLogin " + plugin.getDescription().getVersion() + " &fby &7northwind &fand &7recoded &fby &7bluefalcon"));
            sender.sendMessage(toComponents("&6&l======================================"));
            for (String s : settings.keySet()) {
                // pad each entry so that key and value fill 40 characters
                int spacesCount = 40;
                String spaces = "";
                // Color codes count toward the length: "&3System of logs" (16) plus "&atrue" (6)
                // leaves 18 spaces; when the pair reaches 40 characters no padding is added.
                spacesCount -= s.length() + settings.get(s).length();
                while (spacesCount > 0) {
                    spaces += " ";
                    spacesCount--;
                }
                sender.sendMessage(toComponents(s + spaces + settings.get(s)));
            }
            sender.sendMessage(toComponents("&6&l======================================"));
            sender.sendMessage(toComponents("&bThank you for using my plugin!"));
            sender.sendMessage(toComponents(" "));
            // 61475 is passed as the project id, which UpdateChecker puts into its query and
            // download URLs.
            UpdateChecker updater = new UpdateChecker(this, 61475);
            try {
                // The network request runs inside the scheduled task; any failure is reported and
                // the rest of the report still prints.
                if (updater.isUpdateAvailable()) {
                    sender.sendMessage(toComponents(" "));
                    // After isUpdateAvailable, getVersion returns the version text read from the
                    // update server, not the installed one.
                    sender.sendMessage(toComponents("&5&lFastLogin &6- &4&lAn update was found! &a&lNew version&7: &f" + updater.getVersion() + " &4&ldownload&7:&f " + updater.getDownloadUrl()));
                    sender.sendMessage(toComponents(" "));
                } else {
                    sender.sendMessage(toComponents("&5&lFastLogin &6- &a&lYou are using the latest version, &7Thanks for your download!"));
                }
            } catch (Exception e) {
                sender.sendMessage(toComponents("&5&lFastLogin &6- &a&lCould not check for updates! Stacktrace:" + e.getMessage()));
                e.printStackTrace();
            }
            if (!successMessage.isEmpty()) {
                for (String result : successMessage) {
                    // '@' separates several lines inside one message
                    if (result.contains("@")) {
                        for (String line : result.split("@")) {
                            sender.sendMessage(toComponents(line));
                        }
                    } else {
                        sender.sendMessage(toComponents(result));
                    }
                }
            }
            // Error lines are printed as they are, without the '@' splitting applied to success
            // lines.
            if (!errorMessage.isEmpty()) {
                for (String result : errorMessage) {
                    sender.sendMessage(toComponents(result));
                }
            }
        }, 4, TimeUnit.SECONDS);
    }

    @Override
    public void onDisable() {
        ServerIsRunning = false;
        // Stops the shared scheduled executor from MessageUtils; tasks submitted to it afterwards
        // are rejected.
        MessageUtils.getExecutor().shutdown();
        if(MySQLUsed){
            try {
                // Closed only in MySQL mode; requireNonNull throws NullPointerException if
                // getConnection returns null, and the SQLException catch does not handle that.
                Objects.requireNonNull(getConnection()).close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // The final message still works because sender is a static console reference, independent
        // of plugin.
        plugin = null;
        sender.sendMessage(toComponents("&5&lFastLogin &6- &3Deactivated correctly."));
    }

}
