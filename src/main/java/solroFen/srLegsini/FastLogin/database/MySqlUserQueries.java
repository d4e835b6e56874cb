/*
 * Reads and writes rows of the MySQL Users table by username. Every query is prepared on the
 * connection of one static Statement taken from MySqlConnector.createStatement when the class is
 * first initialized, so MySqlConnector.getConnection must have succeeded before then. The update
 * and delete methods call existsPlayer first and silently do nothing for an unknown name. Any
 * SQLException is sent to MClass.sender and logged, and the method then returns false, null, a
 * possibly partial list, or nothing.
 */
package solroFen.srLegsini.FastLogin.database;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.MClass;
import solroFen.srLegsini.FastLogin.core.LogManager;
import solroFen.srLegsini.FastLogin.util.MessageUtils;

public class MySqlUserQueries {
    /**
     * If no connection was open when the static block ran, this stays null and each method fails
     * with a NullPointerException, which its SQLException handler does not catch.
     */
    private static Statement statement;
    /**
     * The {method} placeholder is replaced with a per-method label before logging, and the driver
     * message is appended after an '@' separator.
     */
    private static String errorTemplate = "FastLogin - \"{method}\" method, Error with communication with MySQL";
    private static String errorLogKey = "MySQL_Query/ERROR";

    static {
        try {
            // Runs once, the first time the class is used; createStatement returns null if no
            // connection is open yet.
            statement = MySqlConnector.createStatement();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether or not a player exists in the database
     *
     * @param username - The player's username
     * @return true - if the player is found in the database
     */
    public static Boolean existsPlayer(String username) {
        // A string literal is interned, so every synchronized ("") block in the JVM shares one
        // lock; existsPlayer, isPremium and getAllUsernames run one at a time against each other.
        synchronized ("") {
            try (PreparedStatement query = statement.getConnection().prepareStatement(
                    "SELECT `Username` FROM `Users` WHERE `Username` = ? LIMIT 1;")) {
                query.setString(1, username);
                ResultSet resultSet = query.executeQuery();
                // A first row is enough; closing the PreparedStatement at the end of the try also
                // closes its ResultSet, including on this early return.
                if (resultSet.next())
                    return true;
                resultSet.close();
            } catch (SQLException e) {
                MClass.sender.sendMessage(MessageUtils.toComponents("&5&lFastLogin &6- &cError with communication with MySQL."));
                LogManager.writeLog(errorLogKey,
                        errorTemplate.replace("{method}", "existPlayerInMySQL") + "@           " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Check whether or not a player in the database is premium
     *
     * @param username - The player
     * @return true - If the player is found to be premium in the database.
     */
    public static Boolean isPremium(String username) {
        // Only the exact stored text 'true' counts as premium; 'false', 'null' or any other value
        // returns false, as does a missing user.
        synchronized ("") {
            try (PreparedStatement query = statement.getConnection().prepareStatement(
                    "SELECT `Username` FROM `Users` WHERE `Username` = ? AND `premiumLogin` = 'true' LIMIT 1;")) {
                query.setString(1, username);
                ResultSet resultSet = query.executeQuery();
                if (resultSet.next())
                    return true;
                resultSet.close();
            } catch (SQLException e) {
                MClass.sender.sendMessage(MessageUtils.toComponents("&5&lFastLogin &6- &cError with communication with MySQL."));
                LogManager.writeLog(errorLogKey,
                        errorTemplate.replace("{method}", "fastLoginStatus") + "@           " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Returns the player's login date from the database.
     *
     * @param username The player's username
     * @return The player's login date, or null if the player is not found.
     */
    public static Date getLoginDate(String username) {
        // Unknown players return null without a second query; null is also returned when the query
        // fails.
        if (!existsPlayer(username))
            return null;

        Date loginDate = null;

        // This lookup runs outside the shared lock, and only the first row is read.
        try (PreparedStatement query = statement.getConnection()
                .prepareStatement("SELECT * FROM `Users` WHERE `Username` = ?;")) {
            query.setString(1, username);
            ResultSet resultSet = query.executeQuery();
            if (resultSet.next()) {
                loginDate = resultSet.getDate("loginDate");
            }
            resultSet.close();
        } catch (SQLException e) {
            MClass.sender.sendMessage(MessageUtils.toComponents("&5&lFastLogin &6- &cError with communication with MySQL."));
            LogManager.writeLog(errorLogKey,
                    errorTemplate.replace("{method}", "getPlayerTimer") + "@           " + e.getMessage());
        }
        return loginDate;
    }

    public static List<String> getAllUsernames() {
        synchronized ("") {
            // A fresh list is made on each call, so callers may keep or change it.
            List<String> list = new ArrayList<>();
            try {
                // Reuses the shared statement, and running another query on it closes this result
                // set. Rows whose Username is the text 'null' are left out. After an error the
                // list may be empty or partial.
                ResultSet resultSet = statement.executeQuery("SELECT * FROM `Users` WHERE `Username` != 'null';");
                while (resultSet.next()) {
                    list.add(resultSet.getString("Username"));
                }
            } catch (SQLException e) {
                MClass.sender.sendMessage(MessageUtils.toComponents("&5&lFastLogin &6- &cError with communication with MySQL."));
                LogManager.writeLog(errorLogKey,
                        errorTemplate.replace("{method}", "getAllUsernames") + "@           " + e.getMessage());
            }
            return list;
        }
    }

    public static void insertPlayer(String username, Boolean fastLoginStatus) {
        // With three 'y' letters SimpleDateFormat prints the full year, since only exactly two
        // letters shorten it. An unknown zone ID in Functions.timeZone makes TimeZone.getTimeZone
        // fall back to GMT.
        DateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone(ConfigLoader.config.getString("Functions.timeZone")));
        // Only the username is a bound parameter; the status and the formatted time are written
        // into the SQL text, and id NULL lets AUTO_INCREMENT pick the key. Nothing checks for an
        // existing row, so a second call for the same name adds a second row.
        try (PreparedStatement query = statement.getConnection().prepareStatement(
                "INSERT INTO `Users` (`id`, `Username`, `UUID`, `premiumLogin`, `loginDate`) VALUES ( NULL, "
                        + "?, 'progress', '" + fastLoginStatus + "', '" + dateFormat.format(new java.util.Date())
                        + "');")) {
            query.setString(1, username);
            query.executeUpdate();
        } catch (SQLException e) {
            MClass.sender.sendMessage(MessageUtils.toComponents("&5&lFastLogin &6- &cError with communication with MySQL."));
            LogManager.writeLog(errorLogKey,
                    errorTemplate.replace("{method}", "insertPlayer") + "@           " + e.getMessage());
        }
    }

    /**
     * Reads the status with isPremium and writes the opposite: a stored 'true' becomes 'false',
     * and anything else, including 'null', becomes 'true'. The read and the update are separate
     * statements.
     */
    public static void toggleFastLoginStatus(String username) {
        if (!existsPlayer(username))
            return;
        boolean fastLoginStatus = isPremium(username);
        try (PreparedStatement query = statement.getConnection().prepareStatement(
                "UPDATE `Users` SET `premiumLogin` = '" + !fastLoginStatus + "' WHERE `Users`.`Username` = ?;")) {
            query.setString(1, username);
            query.executeUpdate();
        } catch (SQLException e) {
            MClass.sender.sendMessage(MessageUtils.toComponents("&5&lFastLogin &6- &cError with communication with MySQL."));
            LogManager.writeLog(errorLogKey,
                    errorTemplate.replace("{method}", "updateFastLoginStatus") + "@           " + e.getMessage());
        }
    }

    /**
     * The Boolean is written as text, so true, false and null store 'true', 'false' and 'null';
     * isPremium reads the last as not premium.
     */
    public static void setFastLoginStatus(String username, Boolean fastLoginStatus) {
        if (!existsPlayer(username))
            return;
        try (PreparedStatement query = statement.getConnection().prepareStatement(
                "UPDATE `Users` SET `premiumLogin` = '" + fastLoginStatus + "' WHERE `Users`.`Username` = ?;")) {
            query.setString(1, username);
            query.executeUpdate();
        } catch (SQLException e) {
            MClass.sender.sendMessage(MessageUtils.toComponents("&5&lFastLogin &6- &cError with communication with MySQL."));
            LogManager.writeLog(errorLogKey,
                    errorTemplate.replace("{method}", "updateFastLoginStatus") + "@           " + e.getMessage());
        }
    }

    /**
     * Every row with this username gets the current time, formatted in the configured zone the
     * same way as in insertPlayer.
     */
    public static void updateLoginDate(String username) {
        if (!existsPlayer(username))
            return;
        DateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone(ConfigLoader.config.getString("Functions.timeZone")));
        try (PreparedStatement query = statement.getConnection().prepareStatement(
                "UPDATE `Users` SET `loginDate` = '" + dateFormat.format(new java.util.Date())
                        + "' WHERE `Users`.`Username` = ?;")) {
            query.setString(1, username);
            query.executeUpdate();
        } catch (SQLException e) {
            MClass.sender.sendMessage(MessageUtils.toComponents("&5&lFastLogin &6- &cError with communication with MySQL."));
            LogManager.writeLog(errorLogKey,
                    errorTemplate.replace("{method}", "updateDateTimer") + "@           " + e.getMessage());
        }
    }

    public static void updateUuid(String username, UUID uuid) {
        if (!existsPlayer(username))
            return;
        try {
            String sql;
            // A UUID is stored in its standard hyphenated form, which fits the VARCHAR(128)
            // column; null stores the marker 'Cracked' instead.
            if (uuid != null)
                sql = "UPDATE `Users` SET `UUID` = '" + uuid + "' WHERE `Users`.`Username` = ?;";
            else
                sql = "UPDATE `Users` SET `UUID` = 'Cracked' WHERE `Users`.`Username` = ?;";
            try (PreparedStatement query = statement.getConnection().prepareStatement(sql)) {
                query.setString(1, username);
                query.executeUpdate();
            }
        } catch (SQLException e) {
            MClass.sender.sendMessage(MessageUtils.toComponents("&5&lFastLogin &6- &cError with communication with MySQL."));
            LogManager.writeLog(errorLogKey,
                    errorTemplate.replace("{method}", "updateDateTimer") + "@           " + e.getMessage());
        }
    }

    /**
     * Removes every row with this username, not only the first.
     */
    public static void deletePlayer(String username) {
        if (!existsPlayer(username))
            return;
        // Errors are reported on the console and in the log; the caller cannot tell whether the
        // row was removed.
        try (PreparedStatement query = statement.getConnection()
                .prepareStatement("DELETE FROM `Users` WHERE `Users`.`Username` = ?;")) {
            query.setString(1, username);
            query.executeUpdate();
        } catch (SQLException e) {
            MClass.sender.sendMessage(MessageUtils.toComponents("&5&lFastLogin &6- &cError with communication with MySQL."));
            LogManager.writeLog(errorLogKey,
                    errorTemplate.replace("{method}", "deletePlayer") + "@           " + e.getMessage());
        }
    }
}
