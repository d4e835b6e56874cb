/*
 * Writes a plugin log to logs/lates.yml under the data folder and rolls it over. rotateLogs sets
 * up paths on its first call and may delete every file in the folder. It then renames the current
 * file to a date-and-index archive, passing archives to MessageUtils.zipFile if Compress is set,
 * and creates a new one. writeLog appends timestamped lines. All state is static, and writeLog
 * needs rotateLogs to run first: before that, latestFile is null and the write ends in the caught
 * NullPointerException.
 */
package solroFen.srLegsini.FastLogin.core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Objects;

import net.md_5.bungee.config.Configuration;

import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.MClass;
import solroFen.srLegsini.FastLogin.util.MessageUtils;

public class LogManager {

	private static File dataFolder;
	private static File logsFolder;
	private static File latestFile;
	private static File archiveFile;
	private static File zipFile;

	private static Configuration config = ConfigLoader.config;

	private static int archiveIndex = 0;
	/**
	 * Set once an archive is made; afterwards rotateLogs skips deleting old logs and always
	 * recreates the latest file. Nothing in this class sets it back to false.
	 */
	private static Boolean archived = false;
	private static Boolean initialized = false;

	public static void rotateLogs() {

		if (!config.getBoolean("Functions.Logs.Enable")) {
			return;
		}

		if (!initialized)
			initPaths();

		// Deletion runs before archiving and removes lates.yml too, so with this option old logs
		// are discarded rather than archived.
		if (config.getBoolean("Functions.Logs.removeOldsLogs") && !archived)
			deleteOldLogs();

		if (latestFile.exists())
			archiveLatest();

		if (archived || !latestFile.exists()) {
				MessageUtils.createFileOrFolder(latestFile, false);
		}

	}

	public static void writeLog(String level, String value) {

		if (!config.getBoolean("Functions.Logs.Enable")) {
			return;
		}

		try (BufferedWriter buffer = new BufferedWriter(new FileWriter(latestFile, true))) {

			// Example: "a@b" is written as two lines, each with its own date and level prefix.
			if (value.contains("@")) {
				for (String result : value.split("@")) {
					buffer.write("'[" + MessageUtils.getCurrentDate(false) + "] " + "[" + level + "]': " + result);
					buffer.newLine();
					buffer.flush();
				}
			} else {
				buffer.write("'[" + MessageUtils.getCurrentDate(false) + "] " + "[" + level + "]': " + value);
				buffer.newLine();
				buffer.flush();
			}

		} catch (IOException | NullPointerException e) { /** IGNORED **/ }

	}

	private static void initPaths() {

		dataFolder = MClass.plugin.getDataFolder();

		logsFolder = new File(dataFolder + "/logs");
		MessageUtils.createFileOrFolder(logsFolder, true);

		latestFile = new File(logsFolder,"lates.yml");
		archiveFile = new File(logsFolder,MessageUtils.getCurrentDate(true) + "-" + archiveIndex + ".yml");

		// The two options exclude each other in the loaded config, and removeOldsLogs wins when
		// both are set.
		if (config.getBoolean("Functions.Logs.removeOldsLogs"))
			config.set("Functions.Logs.Compress", false);

		if (config.getBoolean("Functions.Logs.Compress"))
			config.set("Functions.Logs.removeOldsLogs", false);

		zipFile = new File(logsFolder,MessageUtils.getCurrentDate(true) + "-" + archiveIndex + ".zip");

		initialized = true;
	}

	private static void deleteOldLogs() {

		int oldFile = 0;
		for (File file : Objects.requireNonNull(logsFolder.listFiles())) {
			if (file.isFile()) {
				file.delete();
				oldFile++;
			}
		}
		MClass.sender.sendMessage(MessageUtils.toComponents("&5&lFastLogin &6- &f" + oldFile + " &c&lResidual files were deleted."));
	}

	private static void archiveLatest() {

		if (!latestFile.exists())
			return;

		if (config.getBoolean("Functions.Logs.Compress")) {

			// Example: if the index-0 archive or zip exists, the index becomes 1 and rotateLogs
			// retries with the new names, repeating until a free index is found.
			if (zipFile.exists() || archiveFile.exists()) {
				archiveIndex++;
				archiveFile = new File(logsFolder,MessageUtils.getCurrentDate(true) + "-" + archiveIndex + ".yml");
				zipFile = new File(logsFolder,MessageUtils.getCurrentDate(true) + "-" + archiveIndex + ".zip");
				rotateLogs();
			} else {

				latestFile.renameTo(archiveFile);
				latestFile.delete();

				// Every .yml file other than lates.yml, including the one just renamed, is passed
				// to MessageUtils.zipFile and then deleted.
				for (File file : Objects.requireNonNull(logsFolder.listFiles())) {
					if (file.isFile() && !file.getName().equalsIgnoreCase("lates.yml") && file.getName().endsWith(".yml")) {
						MessageUtils.zipFile(logsFolder, file);
						file.delete();
					}
				}

				archived = true;
				// The recursive call sees archived set and lates.yml gone, so it only creates the
				// new file.
				rotateLogs();
			}
		} else {

			if (archiveFile.exists()) {
				archiveIndex++;
				archiveFile = new File(logsFolder,MessageUtils.getCurrentDate(true) + "-" + archiveIndex + ".yml");
				rotateLogs();
			} else {

				archived = true;
				latestFile.renameTo(archiveFile);
				latestFile.delete();
				rotateLogs();
			}
		}

	}

}
