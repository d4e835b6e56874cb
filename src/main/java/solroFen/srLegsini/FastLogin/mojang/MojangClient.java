package solroFen.srLegsini.FastLogin.mojang;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.stream.Collectors;

import net.md_5.bungee.api.connection.PendingConnection;

import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.core.LogManager;

/**
 * Asks the profile endpoint in Functions.profileApiUrl whether a connection's name belongs to a
 * premium account.
 */
public class MojangClient {

    /**
     * The profile's JSON text, or null when the name has no profile or the request fails.
     */
    public String fetchProfile(PendingConnection con) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(ConfigLoader.config.getString("Functions.profileApiUrl",
                    "https://api.mojang.com/users/profiles/minecraft/") + con.getName()).openConnection();
            http.setConnectTimeout(5000);
            http.setReadTimeout(5000);
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) {
                return reader.lines().collect(Collectors.joining("\n"));
            }
        } catch (IOException e) {
            LogManager.writeLog("MojangClient/ERROR", "FastLogin - " + e.getMessage());
            return null;
        }
    }

    /**
     * The profile's id without dashes, or "" when there is none; never null.
     */
    public String getPremiumId(PendingConnection con) {
        String profile = fetchProfile(con);
        if (profile == null)
            return "";
        JsonElement id = JsonParser.parseString(profile).getAsJsonObject().get("id");
        return id == null ? "" : id.getAsString();
    }

    /**
     * The profile's id as a UUID, or null when there is none.
     */
    public UUID getUuid(PendingConnection con) {
        String id = getPremiumId(con);
        if (id.isEmpty())
            return null;
        return UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
    }
}
