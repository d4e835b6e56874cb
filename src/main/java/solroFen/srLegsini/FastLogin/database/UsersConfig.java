/*
 * Holds the cached YAML Configuration backed by save/Users.yml in the plugin data folder. On first
 * call getConfig creates the folder and file, loads them and makes sure the usersKey list exists.
 * saveConfig writes the cached object to the file, and reloadConfig replaces it with a fresh load,
 * so a Configuration a caller kept from before a reload no longer feeds later saves.
 */
package solroFen.srLegsini.FastLogin.database;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.MClass;
import solroFen.srLegsini.FastLogin.util.MessageUtils;

public class UsersConfig {

    private static Configuration config;
    public static File usersFile, saveFolder;

    /**
     * Built once from the configured database name: database "fastlogin" gives the key
     * "Users.fastlogin", so entries are grouped per database name.
     */
    public static String usersKey = "Users." + ConfigLoader.config.getString("MySQL.Connection.Database");

    public static Configuration getConfig() {
        if (config != null)
            return config;
        if (saveFolder == null)
            saveFolder = new File(MClass.plugin.getDataFolder() + "/save");
        if (usersFile == null)
            usersFile = new File(saveFolder, "Users.yml");
        MessageUtils.createFileOrFolder(saveFolder, true);
        MessageUtils.createFileOrFolder(usersFile, false);

        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(usersFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A missing key gets an empty list that is saved at once, so getStringList on it returns
        // an empty list.
        if (!config.contains(usersKey)) {
            List<String> tempList = new ArrayList<>();
            config.set(usersKey, tempList);
            saveConfig();
        }
        return config;
    }

    public static void saveConfig() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, usersFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void reloadConfig() {
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(usersFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
