/*
 * Keeps player records in a YAML string list under UsersConfig.usersKey, one entry per player in
 * the form name:uuid:premium:date. Lookups compare field 0 with the player name ignoring case. The
 * update methods remove each matching entry and append a rebuilt one, so an edited entry moves to
 * the end of the list. Each lookup saves and reloads the file first, and each write sets the list,
 * saves and reloads. Most methods act only when UsersConfig.usersFile is set, which
 * UsersConfig.getConfig does.
 */
package solroFen.srLegsini.FastLogin.database;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.config.Configuration;

import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.util.MessageUtils;
import solroFen.srLegsini.FastLogin.mojang.MojangClient;

public class UserRecords {

    /**
     * The time part uses ';' because entries are split on ':'. A colon in the date would cut field
     * 3 short and spill into extra fields. The methods that format with it are synchronized, as
     * SimpleDateFormat is not thread-safe.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH;mm;ss");
    static {
        // The zone is read once, at class initialization; later changes to Functions.timeZone do
        // not affect it.
        dateFormat.setTimeZone(TimeZone.getTimeZone(ConfigLoader.config.getString("Functions.timeZone")));
    }

    /**
     * There is no usersFile check here; the scan continues past a match, and an empty list returns
     * false.
     */
    public static boolean hasUsername(String username) {
        UsersConfig.saveConfig();
        UsersConfig.reloadConfig();
        boolean result = false;
        if (UsersConfig.getConfig().getStringList(UsersConfig.usersKey).size() > 0) {
            for (String entry : UsersConfig.getConfig().getStringList(UsersConfig.usersKey)) {
                String player = entry.split(":")[0];
                if (player.equalsIgnoreCase(username))
                    result = true;
            }
        }
        return result;
    }

    /**
     * Returns field 2 of the first matching entry; Boolean.valueOf gives true only for "true"
     * ignoring case, so "false" or "null" give false. An entry with fewer than three fields throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isPremiumConnection(PendingConnection con) {
        if (UsersConfig.usersFile != null) {
            UsersConfig.saveConfig();
            UsersConfig.reloadConfig();
            for (String entry : UsersConfig.getConfig().getStringList(UsersConfig.usersKey)) {
                String player = entry.split(":")[0];
                if (player.equalsIgnoreCase(con.getName())) {
                    return Boolean.valueOf(entry.split(":")[2]);
                }
            }
        }
        return false;
    }

    /**
     * Same lookup as isPremiumConnection, keyed by a plain name.
     */
    public static boolean isPremiumUsername(String username) {
        if (UsersConfig.usersFile != null) {
            UsersConfig.saveConfig();
            UsersConfig.reloadConfig();
            for (String entry : UsersConfig.getConfig().getStringList(UsersConfig.usersKey)) {
                String player = entry.split(":")[0];
                if (player.equalsIgnoreCase(username)) {
                    return Boolean.valueOf(entry.split(":")[2]);
                }
            }
        }
        return false;
    }

    public static void togglePremiumStatus(PendingConnection connection) {

        if (UsersConfig.usersFile != null) {
            // Read first: for a player not in the cache it reloads the users file, which replaces
            // the live Configuration taken below.
            final boolean storedPremium = MessageUtils.getStoredPremium(connection);
            Configuration Database = UsersConfig.getConfig();
            List<String> actList = Database.getStringList(UsersConfig.usersKey);
            for (String entry : Database.getStringList(UsersConfig.usersKey)) {
                String player = entry.split(":")[0];
                // Every entry that matches the name case-insensitively is rewritten; an entry with
                // fewer than four fields makes split(":")[3] throw.
                if (player.equalsIgnoreCase(connection.getName())) {
                    actList.remove(entry);
                    // The new value negates the stored status read above, not field 2 read here.
                    // The uuid and date are kept.
                    actList.add(entry.split(":")[0] + ":" + entry.split(":")[1] + ":" + !storedPremium
                            + ":" + entry.split(":")[3]);
                }
            }
            // The edited list replaces the stored one, and save then reload writes it to the file
            // and reads it back.
            Database.set(UsersConfig.usersKey, actList);
            UsersConfig.saveConfig();
            UsersConfig.reloadConfig();
        }
    }

    /**
     * Writes fastLoginStatus as field 2 of every matching entry; a null Boolean is written as
     * "null", which the premium lookups read as false.
     */
    public static void setPremiumStatus(PendingConnection connection, Boolean fastLoginStatus) {
        if (UsersConfig.usersFile != null) {
            Configuration Database = UsersConfig.getConfig();
            List<String> actList = Database.getStringList(UsersConfig.usersKey);
            for (String entry : Database.getStringList(UsersConfig.usersKey)) {
                String player = entry.split(":")[0];
                if (player.equalsIgnoreCase(connection.getName())) {
                    actList.remove(entry);
                    actList.add(entry.split(":")[0] + ":" + entry.split(":")[1] + ":" + fastLoginStatus
                            + ":" + entry.split(":")[3]);
                }
            }
            Database.set(UsersConfig.usersKey, actList);
            UsersConfig.saveConfig();
            UsersConfig.reloadConfig();
        }
    }
    /**
     * Same as setPremiumStatus, for callers that only have a name.
     */
    public static void setPremiumStatusByName(String username, Boolean fastLoginStatus) {
        if (UsersConfig.usersFile != null) {
            Configuration Database = UsersConfig.getConfig();
            List<String> actList = Database.getStringList(UsersConfig.usersKey);
            for (String entry : Database.getStringList(UsersConfig.usersKey)) {
                String player = entry.split(":")[0];
                if (player.equalsIgnoreCase(username)) {
                    actList.remove(entry);
                    actList.add(entry.split(":")[0] + ":" + entry.split(":")[1] + ":" + fastLoginStatus
                            + ":" + entry.split(":")[3]);
                }
            }
            Database.set(UsersConfig.usersKey, actList);
            UsersConfig.saveConfig();
            UsersConfig.reloadConfig();
        }
    }

    /**
     * Synchronized on the class because dateFormat is shared; the name, uuid and status fields are
     * kept and only the date is replaced.
     */
    public static synchronized void updateLoginDate(PendingConnection connection) {
        if (UsersConfig.usersFile != null) {
            Configuration Database = UsersConfig.getConfig();
            List<String> actList = Database.getStringList(UsersConfig.usersKey);
            for (String entry : Database.getStringList(UsersConfig.usersKey)) {
                String player = entry.split(":")[0];
                if (player.equalsIgnoreCase(connection.getName())) {
                    actList.remove(entry);
                    actList.add(entry.split(":")[0] + ":" + entry.split(":")[1] + ":"
                            + entry.split(":")[2] + ":" + dateFormat.format(new Date()));
                }
            }
            Database.set(UsersConfig.usersKey, actList);
            UsersConfig.saveConfig();
            UsersConfig.reloadConfig();
        }
    }

    /**
     * Appends a new entry with status false and the current date. Nothing checks for an existing
     * name, so a repeat adds a second entry and the lookups return the first one found.
     */
    public static synchronized void addPlayer(PendingConnection connection) {
        if (UsersConfig.usersFile != null) {
            List<String> actList = UsersConfig.getConfig().getStringList(UsersConfig.usersKey);
            actList.add(
                    connection.getName() + ":" + new MojangClient().getUuid(connection) + ":" +
                            false + ":" + dateFormat.format(new Date()));
            UsersConfig.getConfig().set(UsersConfig.usersKey, actList);
            UsersConfig.saveConfig();
            UsersConfig.reloadConfig();
        }
    }

    /**
     * Same as addPlayer but with the given status; a null status is written as "null".
     */
    public static synchronized void addPlayerWithStatus(PendingConnection connection, Boolean fastLoginStatus) {
        if (UsersConfig.usersFile != null) {
            List<String> actList = UsersConfig.getConfig().getStringList(UsersConfig.usersKey);
            actList.add(
                    connection.getName() + ":" + new MojangClient().getUuid(connection) + ":"
                            + fastLoginStatus + ":" + dateFormat.format(new Date()));
            UsersConfig.getConfig().set(UsersConfig.usersKey, actList);
            UsersConfig.saveConfig();
            UsersConfig.reloadConfig();
        }
    }
}
