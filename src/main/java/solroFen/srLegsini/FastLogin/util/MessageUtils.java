/*
 * Static helpers shared across the plugin: '&' color text to chat components, premium lookups over
 * the premium cache and whichever storage MClass selected, message templating with replacement
 * pairs, config-driven date strings, and file creation and zipping. The lookups read the FileDB
 * and MySQLUsed flags set during enable, so their answers depend on enable having chosen a
 * backend. The single scheduled executor held here is shut down by the plugin's onDisable.
 */
package solroFen.srLegsini.FastLogin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;

import solroFen.srLegsini.FastLogin.core.PremiumCache;
import solroFen.srLegsini.FastLogin.database.MySqlUserQueries;
import solroFen.srLegsini.FastLogin.database.UserRecords;
import solroFen.srLegsini.FastLogin.mojang.MojangClient;

import static solroFen.srLegsini.FastLogin.ConfigLoader.config;
import static solroFen.srLegsini.FastLogin.MClass.FileDB;
import static solroFen.srLegsini.FastLogin.MClass.MySQLUsed;
import static solroFen.srLegsini.FastLogin.core.LogManager.writeLog;

public class MessageUtils {

    /**
     * One-thread scheduler for the whole plugin, so tasks on it run one at a time.
     */
    private static ScheduledExecutorService executor = Executors.newScheduledThreadPool( 1 );

    /**
     * Turns '&' codes into section-sign codes, then splits the text into components; "&atrue"
     * gives the word true in green.
     */
    public static BaseComponent[] toComponents(String textToTransform) {
        return TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', textToTransform));
    }

    public static String booleanToText(boolean aBoolean) {
        if (aBoolean) {
            return "&atrue";
        } else {
            return "&cfalse";
        }
    }

    public static ScheduledExecutorService getExecutor() {
        return executor;
    }

    /**
     * True as soon as one permission is held; an empty list gives false.
     */
    public static boolean hasAnyPermission(List<String> permissionsList, CommandSender player) {
        for (String permissions : permissionsList) {
            if (player.hasPermission(permissions)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the cache first, then FileDB, then MySQL, asking each store twice. A cached value is
     * returned as stored, even false, while a storage branch is entered only when its check was
     * true. Unknown players give false without any Mojang request.
     */
    public static Boolean lookupPremiumByName(String username) {
        try {
            if (PremiumCache.getPremiumStatus(username) != null) {
                writeLog("fastMethodUsage/INFO", "FastLogin - The player [" + username + "] is in cache, this data will be used for its initiation of session.");
                return PremiumCache.getPremiumStatus(username);
            } else if (FileDB && UserRecords.hasUsername(username)) {
                writeLog("fastMethodUsage/INFO", "FastLogin - The player [" + username + "] is in FileDB, this data will be used for its initiation of session.");
                return UserRecords.hasUsername(username);
            } else if (MySQLUsed && MySqlUserQueries.existsPlayer(username)) {
                writeLog("fastMethodUsage/INFO", "FastLogin - The player [" + username + "] is in MySQL, this data will be used for its initiation of session.");
                return MySqlUserQueries.existsPlayer(username);
            } else {
                return false;
            }
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    /**
     * Same precedence as lookupPremiumByName, but an unknown player triggers a Mojang profile
     * request. The result is true when the profile's text is non-empty. A null profile ends
     * in the NullPointerException catch and returns false.
     */
    public static Boolean isPremiumLogin(PendingConnection con) {
        try {
            if (PremiumCache.getPremiumStatus(con.getName()) != null) {
                writeLog("fastMethodUsage/INFO", "FastLogin - The player [" + con.getName() + "] is in cache, this data will be used for its initiation of session.");
                return PremiumCache.getPremiumStatus(con.getName());
            } else if (FileDB && UserRecords.hasUsername(con.getName())) {
                writeLog("fastMethodUsage/INFO", "FastLogin - The player [" + con.getName() + "] is in FileDB, this data will be used for its initiation of session.");
                return true;
            } else if (MySQLUsed && MySqlUserQueries.existsPlayer(con.getName())) {
                writeLog("fastMethodUsage/INFO", "FastLogin - The player [" + con.getName() + "] is in MySQL, this data will be used for its initiation of session.");
                return true;
            } else {
                writeLog("fastMethodUsage/INFO", "FastLogin - The player [" + con.getName() + "] is not registered, we will proceed to establish a connection with Mojang to obtain his username.");
                return !new MojangClient().fetchProfile(con).equalsIgnoreCase("");
            }
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    /**
     * Reads the stored premium flag rather than mere presence. The cache decides when hasEntry is
     * non-null, then FileDB, then MySQL, with FileDB taking priority if both flags were set; with
     * no backend the answer is false.
     */
    public static Boolean getStoredPremium(PendingConnection con) {
        if (PremiumCache.hasEntry(con.getName()) != null) {
            return PremiumCache.getFastLoginStatus(con.getName());
        } else if (FileDB) {
            return UserRecords.isPremiumConnection(con);
        } else if (MySQLUsed) {
            return MySqlUserQueries.isPremium(con.getName());
        } else {
            return false;
        }
    }

    /**
     * Same order as getStoredPremium but keyed by a plain name, for callers without a connection.
     */
    public static Boolean getPremiumFromStorage(String Username) {
        if (PremiumCache.hasEntry(Username) != null) {
        return PremiumCache.getFastLoginStatus(Username);
        } else if (FileDB) {
            return UserRecords.isPremiumUsername(Username);
        } else if (MySQLUsed) {
            return MySqlUserQueries.isPremium(Username);
        } else {
            return false;
        }
    }

    /**
     * Skips the cache and reports only whether the name is registered in the selected store.
     */
    public static Boolean isStoredPremium(PendingConnection con) {
        if (FileDB && UserRecords.hasUsername(con.getName())) {
            return true;
        } else return MySQLUsed && MySqlUserQueries.existsPlayer(con.getName());
    }

    // replacement is a '#'-separated list of "search:value" pairs; a value of "remove" deletes the search text
    public static String formatMessage(List<String> listToTransform, String replacement) {
        // Lines are joined with newlines before any replacement, so a search text can span lines.
        String message = String.join("\n", listToTransform);
        // {new-Message} becomes '@', the separator MClass splits success messages on, and
        // {new-Line} becomes a line break; these run before the pairs, so markers inside a
        // replacement value stay literal.
        message = message.replace("{new-Message}", "@").replace("{new-Line}", "\n");
        if (!replacement.isEmpty()) {
            // Example: "{player}:Steve#{ip}:remove" on "Hi {player} {ip}" gives "Hi Steve ". Each
            // pair needs a ':' or indexing [1] throws, and a value is cut at its next ':', so
            // "{t}:12:30" inserts only 12.
            for (String replacePath : replacement.split("#")) {
                if (replacePath.split(":")[1].equalsIgnoreCase("remove")) {
                    message = message.replace(replacePath.split(":")[0], "");
                } else {
                    message = message.replace(replacePath.split(":")[0], replacePath.split(":")[1]);
                }
            }
        }
        return message;
    }

    public static String formatLine(List<String> messageList, String replacement) {
        String message = String.join("\n", messageList);
        // Unlike formatMessage there is no empty check or marker conversion: an empty replacement
        // splits to one empty pair, and indexing [1] throws ArrayIndexOutOfBoundsException.
        for (String replacePath : replacement.split("#")) {
            if (replacePath.split(":")[1].equalsIgnoreCase("remove")) {
                message = message.replace(replacePath.split(":")[0], "");
            } else {
                message = message.replace(replacePath.split(":")[0], replacePath.split(":")[1]);
            }
        }
        return message;
    }

    /**
     * Same pair handling as formatMessage but without {new-Message} or {new-Line} conversion,
     * leaving the text for the console.
     */
    public static String formatConsoleMessage(List<String> listToTransform, String replacement) {
        String consoleMessage = String.join("\n", listToTransform);
        if (!replacement.isEmpty()) {
            for (String replacePath : replacement.split("#")) {
                if (replacePath.split(":")[1].equalsIgnoreCase("remove")) {
                    consoleMessage = consoleMessage.replace(replacePath.split(":")[0], "");
                } else {
                    consoleMessage = consoleMessage.replace(replacePath.split(":")[0], replacePath.split(":")[1]);
                }
            }
        }
        return consoleMessage;
    }

    /**
     * true formats with Functions.dateFormat and false with Functions.timeFormat, both in
     * Functions.timeZone; an unknown zone ID falls back to GMT, as TimeZone.getTimeZone does. A
     * new formatter is built on each call.
     */
    public static String getCurrentDate(Boolean date) {
        if (date) {
            DateFormat dateFormat = new SimpleDateFormat(config.getString("Functions.dateFormat"));
            dateFormat.setTimeZone(TimeZone.getTimeZone(config.getString("Functions.timeZone")));
            return dateFormat.format(new Date());
        } else {
            DateFormat dateFormat = new SimpleDateFormat(config.getString("Functions.timeFormat"));
            dateFormat.setTimeZone(TimeZone.getTimeZone(config.getString("Functions.timeZone")));
            return dateFormat.format(new Date());
        }
    }

    /**
     * Returns a new list; the input is left unchanged.
     */
    public static List<String> lowerCaseAll(List<String> inList) {
        return inList.stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    /**
     * Does nothing if the path exists; mkdir creates only the last folder, and both creation
     * results are ignored.
     */
    public static void createFileOrFolder(File file, Boolean isFolder) {
        if (isFolder) {
            if (!file.exists()) {
                file.mkdir();
            }
        } else {
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes into folder a zip named after file with ".yml" replaced by ".zip", holding one entry
     * under the original name, so users.yml becomes users.zip; an existing zip is overwritten.
     * Bytes are copied in 1024-byte chunks until read returns no more.
     */
    public static void zipFile(File folder, File file) {
        try (FileInputStream fileInputStream = new FileInputStream(file.getAbsoluteFile());
             FileOutputStream fileOutputStream = new FileOutputStream(folder.getAbsoluteFile() + "/" + file.getName().replace(".yml", ".zip"));
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            ZipEntry zipEntry = new ZipEntry(file.getName());
            zipOutputStream.putNextEntry(zipEntry);

            byte[] buf = new byte[1024];
            int bytesRead;

            while ((bytesRead = fileInputStream.read(buf)) > 0) {
                zipOutputStream.write(buf, 0, bytesRead);
            }

            zipOutputStream.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
