/*
 * Keeps a small player cache in caching/cache.yml under the data folder, one string per player of
 * the form name:premium:fastLogin:minutesLeft. loadCache creates the file, reads it, fills in
 * defaults and saves it. Most accessors save and reload around their work so the file and the
 * static config stay in step. scheduleRefresh counts every entry down once a minute and drops it
 * at zero, while addEntry enforces the maxCaching limit through the inCaching counter. Names are
 * matched case-insensitively.
 */
package solroFen.srLegsini.FastLogin.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.yaml.snakeyaml.reader.ReaderException;
import org.yaml.snakeyaml.scanner.ScannerException;

import solroFen.srLegsini.FastLogin.MClass;
import solroFen.srLegsini.FastLogin.util.MessageUtils;

public class PremiumCache {
	private static Configuration config;
	/**
	 * Names pass through a UTF-8 encode and decode before storing or comparing, so characters
	 * UTF-8 cannot encode are replaced the same way on both sides.
	 */
	private static Charset charset = Charset.forName("UTF-8");
	private static File dataFolder = MClass.plugin.getDataFolder();
	private static File cacheFile;

	public static void loadCache() {

		File cachingFolder = new File(dataFolder + "/caching");
		cacheFile = new File(cachingFolder, "cache.yml");

		// The folder and file are created before loading so the load has something to read. A
		// parse or IO error is swallowed and leaves the previous config in place, or an empty one on
		// the first load.
		MessageUtils.createFileOrFolder(cachingFolder, true);
		MessageUtils.createFileOrFolder(cacheFile, false);

		try {
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(cacheFile);
		} catch (IOException | ReaderException | ScannerException e) {
			if (config == null)
				config = new Configuration();
		}

		// When caching is disabled, loading stops here: no defaults are written and the file is
		// not saved.
		if (!config.getBoolean("Configuration.Enable", true))
			return;

		if (!config.contains("Configuration.Enable"))
			config.set("Configuration.Enable", true);
		if (!config.contains("Configuration.Debug"))
			config.set("Configuration.Debug", true);
		if (!config.contains("Configuration.Users.inCaching"))
			config.set("Configuration.Users.inCaching", 0);
		if (!config.contains("Configuration.Users.maxCaching"))
			config.set("Configuration.Users.maxCaching", 32);

		// A fresh list gets one placeholder entry in the stored format, with the full 300-minute
		// timer.
		if (!config.contains("CachingList")) {
			List<String> tempList = new ArrayList<>();
			tempList.add("username:false:false:300");
			config.set("CachingList", tempList);
		}

		saveCache();

	}

	private static void saveCache() {
		// Nothing is written until loadCache has set both fields.
		if (cacheFile == null || config == null)
			return;

		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, cacheFile);
		} catch (IOException e) { /** IGNORED **/ }
	}

	public static void scheduleRefresh() {

		if (!config.getBoolean("Configuration.Enable", true)) {
			return;
		}

		// Each tick saves and reloads, then rewrites CachingList with every timer one lower.
		MessageUtils.getExecutor().scheduleAtFixedRate(() -> {

			saveCache();
			loadCache();

			if (!config.getStringList("CachingList").isEmpty()) {

				List<String> toAdd = new ArrayList<>();

					if (config.getStringList("CachingList").size() > 0) {

						for (String result : config.getStringList("CachingList")) {

							String 	username = null,
									isPremium = null,
									fastLoginStatus = null;
							int timer = 0;

							try {
								username = result.split(":")[0];
								isPremium = result.split(":")[1];
								fastLoginStatus = result.split(":")[2];
								timer = Integer.valueOf(result.split(":")[3]);

							} catch (Exception ignored) { }

							// Example: "steve:true:false:1" reaches timer 0 and is dropped; an
							// entry added by addEntry starts at 300 and so lasts 300 minutes.
							timer--;

							String newResult = username + ":" + isPremium + ":" + fastLoginStatus + ":" + timer;

							if (timer != 0) {
								toAdd.add(newResult);
							} else {
								sendDebugMessage("&5FastLogin &6- &c&lResidual information has been removed from the cache.");
							}

						}
					}

					// Each dropped entry frees its place under the capacity.
					int dropped = config.getStringList("CachingList").size() - toAdd.size();
					// Example: 5 entries with 3 kept give dropped = 2, so inCaching goes from 5 to
					// 3; the max keeps it from going below zero.
					config.set("Configuration.Users.inCaching", Math.max(0, config.getInt("Configuration.Users.inCaching") - dropped));
					config.set("CachingList", toAdd);
					saveCache();
			}

		}, 1, 1, TimeUnit.MINUTES);
	}


	public static void addEntry(String username, Boolean premiumStatus, Boolean fastLoginStatus) {

		if (!config.getBoolean("Configuration.Enable")) {
			return;
		}
		saveCache();
		loadCache();

		int inCaching = config.getInt("Configuration.Users.inCaching");
		int maxCaching = config.getInt("Configuration.Users.maxCaching");

		// The limit uses the stored counter, not the list size; a full cache only reports through
		// the debug message and adds nothing.
		if (inCaching >= maxCaching) {
			sendDebugMessage("&5FastLogin &6- &c&lERROR&7: &4&lThe cache file has reached its limit,@           &4&lThis message can be deactivated from (plugins/SrL-FastLogin/caching/cache.yml)@           &4&lDeactivating the Debug mode or expanding the maximum number of records in &f&lCache.");
			return;
		}

		// A name already present in any letter case is not added again.
		if (hasEntry(username) != null)
			return;

		List<String> actList = config.getStringList("CachingList");

		String newResult = charset.decode(charset.encode(username)).toString() + ":" + premiumStatus + ":" + fastLoginStatus + ":" + 300;
		actList.add(newResult);

		config.set("CachingList", actList);
		// The counter rises with each added entry and falls only in scheduleRefresh.
		config.set("Configuration.Users.inCaching", inCaching + 1);
		saveCache();
		loadCache();

	}

	public static void updateEntry(String username, Boolean premiumStatus, Boolean fastLoginStatus) {

		if (!config.getBoolean("Configuration.Enable")) {
			return;
		}
		saveCache();
		loadCache();

		if (hasEntry(username) != null) {

			List<String> actList = config.getStringList("CachingList");

			List<String> toAdd = new ArrayList<>();
			List<String> toRemove = new ArrayList<>();

			// Every entry matching the name is rewritten with the new flags while its remaining
			// timer, field 3, is kept; inCaching is unchanged.
			for (String cache : config.getStringList("CachingList")) {
				String player = cache.split(":")[0];

				if (player.equalsIgnoreCase(charset.decode(charset.encode(username)).toString())) {

					toRemove.add(cache);
					toAdd.add(charset.decode(charset.encode(username)).toString() + ":" + premiumStatus + ":" + fastLoginStatus + ":" + cache.split(":")[3]);

				}
			}
			if (!toRemove.isEmpty())
				actList.removeAll(toRemove);
			if (!toAdd.isEmpty())
				actList.addAll(toAdd);

			config.set("CachingList", actList);
			saveCache();
			loadCache();

		}

	}

	public static Boolean getPremiumStatus(String username) {

		if (!config.getBoolean("Configuration.Enable")) {
			return null;
		}
		saveCache();
		loadCache();

		for (String cache : config.getStringList("CachingList")) {
			String player = cache.split(":")[0];
			if (player.equalsIgnoreCase(charset.decode(charset.encode(username)).toString())) {
				// The first matching entry wins; null means caching is disabled or the name is not
				// cached.
				return Boolean.valueOf(cache.split(":")[1]);
			}
		}

		return null;
	}

	public static Boolean getFastLoginStatus(String username) {

		// Unlike getPremiumStatus, this returns false, not null, when caching is disabled or the
		// name is not cached.
		if (!config.getBoolean("Configuration.Enable")) {
			return false;
		}
		saveCache();
		loadCache();

		for (String cache : config.getStringList("CachingList")) {
			String player = cache.split(":")[0];
			if (player.equalsIgnoreCase(charset.decode(charset.encode(username)).toString())) {
				return Boolean.valueOf(cache.split(":")[2]);
			}
		}

		return false;
	}

	public static Boolean hasEntry(String username) {

		// Returns true or null, never false, so callers test it against null. It reads the
		// in-memory config without reloading.
		if (!config.getBoolean("Configuration.Enable")) {
			return null;
		}

		for (String cache : config.getStringList("CachingList")) {
			String player = cache.split(":")[0];
			if (player.equalsIgnoreCase(charset.decode(charset.encode(username)).toString())) {
				return true;
			}
		}

		return null;
	}

	private static void sendDebugMessage(String message) {

		if (!config.getBoolean("Configuration.Enable") || !config.getBoolean("Configuration.Debug"))
			return;

		// Messages use @ to separate lines, each sent to MClass.sender on its own; both Enable and
		// Debug must be true.
		if (message.contains("@")) {
			for (String msg : message.split("@")) {
				MClass.sender.sendMessage(MessageUtils.toComponents(msg));
			}
		} else {
			MClass.sender.sendMessage(MessageUtils.toComponents(message));
		}
	}

}
