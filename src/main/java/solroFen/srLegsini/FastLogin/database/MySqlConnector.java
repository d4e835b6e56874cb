/*
 * Opens one MySQL connection on demand and keeps it in a static field from then on. Host, port,
 * database, credentials and the SSL flag come from the config. A first connection without a
 * database runs CREATE DATABASE IF NOT EXISTS, then the lasting connection is opened and the Users
 * table is built from getCreateTableSql. On failure it records an error message and a log line
 * and, if configured, schedules a task that stops the proxy. createStatement yields null until
 * getConnection has succeeded, so getConnection has to run first.
 */
package solroFen.srLegsini.FastLogin.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;

import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.MClass;
import solroFen.srLegsini.FastLogin.core.LogManager;
import solroFen.srLegsini.FastLogin.util.MessageUtils;

public class MySqlConnector {

    /**
     * Set only after the second connect succeeds and never reset here, so every later call returns
     * this same object.
     */
    private static Connection connection = null;

    /*
     * Connects to the MySQL DataBase only if not already established.
     */
    public static Connection getConnection() {
        // When MClass.FileDB is true nothing connects and callers receive null, as they also do
        // after a failure.
        if (MClass.FileDB)
            return null;
        if (connection != null)
            return connection;

        final Boolean stopProxy = ConfigLoader.config.getBoolean("MySQL.dbOptions.stopProxyIfNoDatabase");
        // The Host setting holds host and port together: "localhost:3306" gives host "localhost"
        // and port 3306. Without a colon the [1] index throws ArrayIndexOutOfBoundsException, and
        // a non-numeric port throws NumberFormatException; neither is caught below.
        final String Host = ConfigLoader.config.getString("MySQL.Connection.Host").split(":")[0];
        final int Port = Integer
                .valueOf(ConfigLoader.config.getString("MySQL.Connection.Host").split(":")[1]);
        final String Database = ConfigLoader.config.getString("MySQL.Connection.Database");
        // String.valueOf turns a null setting into the text "null", so setProperty never receives
        // null.
        final String User = String.valueOf(ConfigLoader.config.getString("MySQL.Connection.Username"));
        final String Password = String.valueOf(ConfigLoader.config.getString("MySQL.Connection.Password"));
        final Boolean useSSL = ConfigLoader.config.getBoolean("MySQL.dbOptions.useSSL");
        final Properties properties = new Properties();
        // This URL has no database path, so it works before the database exists; address adds the
        // database for the lasting connection.
        final String tempConnected = "jdbc:mysql://" + Host + ":" + Port + "?autoReconnect=true&useSSL=" + useSSL;
        final String address = "jdbc:mysql://" + Host + ":" + Port + "/" + Database + "?autoReconnect=true&useSSL="
                + useSSL;

        properties.setProperty("user", User);
        properties.setProperty("password", Password);
        properties.setProperty("MaxPooledStatements", "35");

        // connect to MySql
        try {
            Class.forName("com.mysql.jdbc.Driver");
            // try-with-resources closes this bootstrap connection right after the CREATE DATABASE,
            // leaving only the cached connection open.
            try (Connection tempcon = DriverManager.getConnection(tempConnected, properties)) {
                tempcon.createStatement().execute("CREATE DATABASE IF NOT EXISTS `" + Database + "`;");
            }
            // Only the second connect is timed; the milliseconds go into the console message and
            // the log.
            long startTime = System.currentTimeMillis();
            connection = DriverManager.getConnection(address, properties);
            long endTime = System.currentTimeMillis();
            long elapsedTime = endTime - startTime;
            MClass.plugin.successMessage.add(
                    "&5FastLogin &6- &aThe connection to MySQL was established correctly &6- &f" + elapsedTime
                            + "&7ms...");
            LogManager.writeLog("MySQLConnection/INFO",
                    "FastLogin - The connection to MySQL was established correctly - " + elapsedTime + "ms...");

            // create the table
            Objects.requireNonNull(createStatement()).executeUpdate(getCreateTableSql(Database));
            // requireNonNull cannot trip above because connection was just assigned; if the CREATE
            // TABLE throws, the SQLException branch runs with connection already set, so the next
            // call returns it without retrying.
            return connection;
        } catch (ClassNotFoundException e) {
            MClass.plugin.errorMessage.add("&5&lFastLogin &6- &c&lCould not establish connection with the MySQL class, make sure to have MySQL installed on your server.");
            LogManager.writeLog("MySQLConnection/ERROR",
                    "FastLogin - Could not establish connection with the MySQL class, make sure to have MySQL installed on your server.");
            // The stop task first fires after one second and then every second; the isRunning
            // check makes later ticks do nothing once shutdown has begun.
            if (stopProxy)
                MessageUtils.getExecutor().scheduleAtFixedRate(() -> {
                    if (BungeeCord.getInstance().isRunning)
                        BungeeCord.getInstance().stop(
                                "§5§lFastLogin \n §c§lCould not establish connection with the MySQL class, make sure to have MySQL installed on your server.");
                }, 1, 1, TimeUnit.SECONDS);
        } catch (SQLException e) {
            // Reached when either connect or the CREATE statements fail; after a connect failure
            // connection is still null, so the next call tries again.
            MClass.plugin.errorMessage.add(
                    "&5&lFastLogin &6- &c&lFailed the connection to mysql, check the log file in \"FastLogin/logs/lates.yml\".");
            LogManager.writeLog("MySQLConnection/ERROR",
                    "FastLogin - Could not establish connection with the MySQL class, make sure to have MySQL installed on your server.");
            LogManager.writeLog("MySQLConnection/ERROR", e.getMessage());
            if (stopProxy)
                MessageUtils.getExecutor().scheduleAtFixedRate(() -> {
                    if (BungeeCord.getInstance().isRunning)
                        BungeeCord.getInstance().stop(
                                "§5§lFastLogin \n §c§lFailed the connection to mysql, check the log file in \"FastLogin/logs/lates.yml\".");
                }, 1, 1, TimeUnit.SECONDS);
        }
        return null;
    }

    /**
     * Each call makes a new poolable Statement on the cached connection, which the caller must
     * close; null means getConnection has not yet succeeded.
     */
    public static Statement createStatement() throws SQLException {
        if (connection != null) {
            Statement st = connection.createStatement();
            st.setPoolable(true);
            return st;
        }
        return null;
    }

    /*
     * Builds the SQL that creates the Users table in the given database, if missing.
     *
     * @param database The database to create the table in.
     */
    public static String getCreateTableSql(String database) {
        // The log line is written while the SQL is built, before it runs, so it appears even when
        // the CREATE TABLE later fails.
        LogManager.writeLog("MySQLConnection/INFO", "FastLogin - The table has been created or loaded correctly.");
        // premiumLogin holds the text 'true' or 'false' in a VARCHAR(5), UUID starts as
        // 'progress', Username allows up to 16 characters, and id is assigned by AUTO_INCREMENT.
        return "CREATE TABLE IF NOT EXISTS `" + database
                + "`.`Users` (`id` INT NOT NULL AUTO_INCREMENT" + ", `Username` VARCHAR(16) NOT NULL"
                + ", `UUID` VARCHAR(128) NOT NULL DEFAULT 'progress'" + ", `premiumLogin` VARCHAR(5) NOT NULL DEFAULT 'false'"
                + ", `loginDate` DATETIME NOT NULL" + ", PRIMARY KEY (`id`)) ENGINE = InnoDB;";
    }
}
