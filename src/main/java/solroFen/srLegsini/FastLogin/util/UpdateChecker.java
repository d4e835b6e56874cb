/*
 * Checks the SpigotMC legacy update endpoint for a resource id. The version field starts as the
 * installed version, and isUpdateAvailable overwrites it with the first line of the response, so
 * getVersion returns the remote version only after that call.
 */
package solroFen.srLegsini.FastLogin.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import net.md_5.bungee.api.plugin.Plugin;

public class UpdateChecker {

    private int projectId    = 0; //Spigot project ID
    private URL url;
    private String version  = "";
    private Plugin plugin;

    public UpdateChecker(Plugin plugin, int projectID) {
        this.plugin = plugin;
        this.version = plugin.getDescription().getVersion();
        this.projectId = projectID;
        try {
            this.url = new URL("https://api.spigotmc.org/legacy/update.php?resource=" + projectID);
        } catch (MalformedURLException ignored) {
        }
    }

    public int getProjectId() {
        return this.projectId;
    }

    public Plugin getPlugin() {
        return this.plugin;
    }

    public String getVersion() {
        return this.version;
    }

    public String getDownloadUrl() {
        return "https://www.spigotmc.org/resources/" + this.projectId;
    }

    public boolean isUpdateAvailable() throws Exception {
        URLConnection con = url.openConnection();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
            this.version = reader.readLine();
        }
        // Any text that differs from the installed version, even an older one, counts as an
        // update; a null read from an empty response does too.
        return !this.plugin.getDescription().getVersion().equals(this.version);
    }
}
