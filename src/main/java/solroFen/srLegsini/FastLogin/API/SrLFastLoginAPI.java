/*
 * Answers two questions about a connecting player from the MySQL user table, keyed by the
 * connection's name, and logs each premium-mode request.
 */
package solroFen.srLegsini.FastLogin.API;

import net.md_5.bungee.api.connection.PendingConnection;

import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.database.MySqlUserQueries;

import static solroFen.srLegsini.FastLogin.core.LogManager.writeLog;

public class SrLFastLoginAPI {

    /**
     * When premium login is required, any player already in MySQL counts as premium without
     * reading the stored flag; otherwise the stored flag is returned.
     */
    public Boolean getToggleMode(PendingConnection connection) {
        if (ConfigLoader.config.getBoolean("Login.Premium.isRequired") && MySqlUserQueries.existsPlayer(connection.getName())) {
            writeLog("premiumLoginAPI/INFO", "FastLogin - no information was obtained since the premium logueo is required@if the user is premium it is returned true.");
            return true;
        } else {
            writeLog("premiumLoginAPI/INFO", "FastLogin - " + connection.getName() + " user data has been requested");
            return MySqlUserQueries.isPremium(connection.getName());
        }
    }

    public Boolean verifiPlayerAccount(PendingConnection connection) throws NullPointerException {
        if (MySqlUserQueries.existsPlayer(connection.getName())) {
            return true;
        }
        // Returns null, not false, when the player is absent.
        return null;
    }
}
