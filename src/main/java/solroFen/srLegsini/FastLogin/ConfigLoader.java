/*
 * Loads config.yml and lang.yml from the plugin's data folder into the static config and
 * langConfig fields, first copying the bundled default for any file not on disk. loadConfigs must
 * run before any code reads those fields, and plugin enable calls it near the start.
 */
package solroFen.srLegsini.FastLogin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import static solroFen.srLegsini.FastLogin.MClass.plugin;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.createFileOrFolder;

public class ConfigLoader {

    public static Configuration config;
    public static Configuration langConfig = null;
    private static File langFile;
    private static File configFile = null;
    /**
     * Read once when the class initializes, so MClass.plugin must already be set when ConfigLoader
     * is first touched.
     */
    private static File dataFolder = plugin.getDataFolder();

    public static void loadConfigs() {
        createFileOrFolder(dataFolder, true);
        configFile = new File(dataFolder, "config.yml");
        langFile = new File(dataFolder, "lang.yml");
        // copy the bundled defaults when the files do not exist yet
        if (!configFile.exists()) {
            try (InputStream stream = plugin.getResourceAsStream(configFile.getName())) {
                Files.copy(stream, configFile.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!langFile.exists()) {
            try (InputStream inputStream = plugin.getResourceAsStream(langFile.getName())) {
                Files.copy(inputStream, langFile.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If the first load throws, the trace is printed and langConfig is never loaded, so it can
        // stay null.
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
            langConfig = ConfigurationProvider.getProvider(YamlConfiguration.class).load(langFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
