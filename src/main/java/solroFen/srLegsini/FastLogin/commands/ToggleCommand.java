/*
 * Toggles a player's stored premium (fast login) status when they run the command, and refuses
 * with a language-file message when premium login is mandatory, permission is missing, a cooldown
 * is active, the connection is not premium or the current server is blacklisted. Those checks run
 * in that order and each returns early. After they pass, the status is flipped in MySQL and/or the
 * file store, PremiumCache gets the new value, the player is told the result, and a delayed
 * disconnect is optionally scheduled. Cooldowns live in the shared CacheDecayTask map.
 */
package solroFen.srLegsini.FastLogin.commands;

import static solroFen.srLegsini.FastLogin.core.CacheDecayTask.cooldowns;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.formatConsoleMessage;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.formatLine;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.getExecutor;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.getStoredPremium;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.hasAnyPermission;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.isPremiumLogin;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.lowerCaseAll;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.toComponents;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.MClass;
import solroFen.srLegsini.FastLogin.core.PremiumCache;
import solroFen.srLegsini.FastLogin.database.UserRecords;
import solroFen.srLegsini.FastLogin.database.MySqlUserQueries;

public class ToggleCommand extends Command {

	/**
	 * Passed as the replacement argument to formatLine for every message here; the cooldown
	 * message appends a seconds placeholder and its value to it.
	 */
	private static final String NL = "{new-Line}:\n";

	public ToggleCommand(String cmd) {
		super(cmd);
	}

	public void execute(CommandSender sender, String[] args) {
		if (sender instanceof ProxiedPlayer) {

			final ProxiedPlayer PLAYER = (ProxiedPlayer) sender;

			// Checked before permissions, so while premium login is required every player gets
			// this reply.
			if (ConfigLoader.config.getBoolean("Login.Premium.isRequired")) {
				sendLines(PLAYER, ConfigLoader.langConfig.getStringList("Premium.loginAsPremium.isRequired"), NL);
				return;
			}
			if (!hasAnyPermission(ConfigLoader.config.getStringList("Plugin.Commands.togglePremiumMode.Permissions"),
					PLAYER)) {
				sendLines(PLAYER, ConfigLoader.langConfig.getStringList("Error.NoPermission"), NL);
			} else {
				// Presence of the name alone blocks the command; the stored value is shown as the
				// seconds.
				if (cooldowns.containsKey(PLAYER.getName())) {
					sendLines(PLAYER, ConfigLoader.langConfig.getStringList("Commands.Cooldown"), NL + "#{SECONDS}:"
							+ cooldowns.get(PLAYER.getName()));
					return;
				}
				if (!isPremiumLogin(PLAYER.getPendingConnection())) {
					sendLines(PLAYER, ConfigLoader.langConfig.getStringList("Cracked.loginAsPremium"), NL);
					return;
				}
				if (lowerCaseAll(ConfigLoader.config.getStringList("Plugin.Commands.togglePremiumMode.ServerBlacklist"))
						.contains(PLAYER.getServer().getInfo().getName().toLowerCase())) {
					sendLines(PLAYER, ConfigLoader.langConfig.getStringList("Commands.notAvailableInThisServer"), NL);
					return;
				}
				// Set only after every refusal check passes, so refused attempts never start a
				// cooldown.
				if (!PLAYER.hasPermission("fastlogin.admin.cooldown.bypass")) {
					cooldowns.put(PLAYER.getName(), ConfigLoader.config.getInt("Plugin.Commands.togglePremiumMode.Cooldown"));
				}

				// Read before toggling, so it holds the old status; the cache receives its
				// inverse, e.g. stored true gives false.
				final Boolean replaceStatus = getStoredPremium(PLAYER.getPendingConnection());

				// If both storage flags are set, both stores are toggled and the cache is updated
				// after each.
				if (MClass.MySQLUsed) {
					MySqlUserQueries.toggleFastLoginStatus(PLAYER.getName());
					PremiumCache.updateEntry(PLAYER.getName(), isPremiumLogin(PLAYER.getPendingConnection()),
							!replaceStatus);
				}
				if (MClass.FileDB) {
					UserRecords.togglePremiumStatus(PLAYER.getPendingConnection());
					PremiumCache.updateEntry(PLAYER.getName(), isPremiumLogin(PLAYER.getPendingConnection()),
							!replaceStatus);
				}
				// Names the new state: a stored true yields "Disable", a stored false yields
				// "Enable".
				String changeText = "Enable";

				if (replaceStatus) {
					changeText = "Disable";
				}
				PLAYER.sendMessage(toComponents(formatLine(
						ConfigLoader.langConfig.getStringList("Premium.loginAsPremium." + changeText), NL)));
				
				if (ConfigLoader.config.getBoolean("Functions.kickOnPremiumConditionChange")) {

					// Kick shortly after the toggle so the player reconnects with the new mode
					getExecutor().schedule(() -> {
						final String message = formatConsoleMessage(
								ConfigLoader.langConfig.getStringList("Premium.kickOnPremiumConditionChange"), NL);
						PLAYER.getPendingConnection().disconnect(toComponents(message));
					}, 1500L, TimeUnit.MILLISECONDS);
				}
			}
		} else {
			// Non-player senders such as the console only get this reply; nothing is toggled.
			sender.sendMessage(toComponents(formatLine(ConfigLoader.langConfig.getStringList("Console.playerOnly"), NL)));
		}
	}
	/**
	 * A null sender is skipped without sending anything.
	 */
	private void sendLines(final CommandSender sender, final List<String> message,  final String replacement) {
		if (sender != null) {
			sender.sendMessage(toComponents(formatLine(message, replacement)));
		}
	}

}
