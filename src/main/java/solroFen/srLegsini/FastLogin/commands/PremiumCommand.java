/*
 * Handles a proxy command that players and the console use to reload the configuration or to read
 * and write a player's stored premium flag, and offers tab completion for the same arguments.
 * execute routes on argument count: none shows help, one may trigger a reload, and three or four
 * starting with a configured premium alias lead to set or get. Aliases, permission lists, the
 * server blacklist and the cooldown length are read from config on each call. Replies are
 * langConfig line lists passed through formatLine and toComponents by sendReply or sendHelp.
 * Player calls are gated by the shared CacheDecayTask.mainCommandCooldowns map, which execute
 * fills at the end of any call that does not return early.
 */
package solroFen.srLegsini.FastLogin.commands;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.MClass;
import solroFen.srLegsini.FastLogin.core.CacheDecayTask;
import solroFen.srLegsini.FastLogin.core.PremiumCache;
import solroFen.srLegsini.FastLogin.database.MySqlUserQueries;
import solroFen.srLegsini.FastLogin.database.UserRecords;
import solroFen.srLegsini.FastLogin.database.UsersConfig;

import static solroFen.srLegsini.FastLogin.ConfigLoader.config;
import static solroFen.srLegsini.FastLogin.ConfigLoader.langConfig;
import static solroFen.srLegsini.FastLogin.ConfigLoader.loadConfigs;
import static solroFen.srLegsini.FastLogin.database.UsersConfig.usersKey;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.formatLine;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.getPremiumFromStorage;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.hasAnyPermission;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.lookupPremiumByName;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.lowerCaseAll;
import static solroFen.srLegsini.FastLogin.util.MessageUtils.toComponents;

/**
 * Registered under the name passed to the constructor; sendHelp reads that name back through
 * getName to fill {COMMAND} in the help text.
 */
public class PremiumCommand extends Command implements TabExecutor {
    public PremiumCommand(String commandName) {
        super(commandName);
    }

    /**
     * The cooldown at the end is stored under sender.getName() for console senders too, though
     * only the player branch ever checks the map.
     */
    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            // Player senders pass three gates before any argument is read: cooldown, then server
            // blacklist, then the main permission list. Each failed gate returns before the
            // cooldown put at the end, so a refused call does not restart the timer.
            ProxiedPlayer PLAYER = (ProxiedPlayer) sender;
            // Players still on cooldown get the remaining seconds instead
            if (CacheDecayTask.mainCommandCooldowns.containsKey(PLAYER.getName())) {
                // Replacement strings use the form "{new-Line}:\n" followed by "#KEY:value" pairs.
                // Here {SECONDS} is filled with the value stored for this name in the cooldowns.
                sendReply(PLAYER, langConfig.getStringList("Commands.Cooldown"), "{new-Line}:\n#{SECONDS}:" + CacheDecayTask.mainCommandCooldowns.get(PLAYER.getName()));
                // Returning here skips the put at the end, so retrying during the cooldown does
                // not reset the stored value.
                return;
            }
            // Both the configured names and the current server name are lower-cased, so a
            // blacklist entry "Lobby" also blocks a server named "lobby".
            if (lowerCaseAll(config.getStringList("Plugin.Commands.mainCommand.ServerBlacklist")).contains(PLAYER.getServer().getInfo().getName().toLowerCase())) {
                sendReply(PLAYER, langConfig.getStringList("Commands.notAvailableInThisServer"), "{new-Line}:\n");
                return;
            }
            if (!hasAnyPermission(config.getStringList("Plugin.Commands.mainCommand.Permissions"), PLAYER)) {
                sendReply(PLAYER, langConfig.getStringList("Error.NoPermission"), "{new-Line}:\n");
                return;
            }
            // A lone argument that matches no reload alias falls through with no reply but still
            // starts the cooldown below.
            if (args.length == 0) {
                sendHelp(PLAYER);
            } else if (args.length == 1) {
                // The aliases are lower-cased while args[0] is compared as typed: with a
                // configured alias "Reload", only "reload" matches.
                if (lowerCaseAll(config.getStringList("Plugin.Commands.mainCommand.args.reload.args")).contains(args[0])) {
                    if (!hasAnyPermission(config.getStringList("Plugin.Commands.mainCommand.args.reload.perms"), PLAYER)) {
                        sendReply(PLAYER, langConfig.getStringList("Error.NoPermission"), "{new-Line}:\n");
                        return;
                    }
                    sendReply(PLAYER, langConfig.getStringList("Commands.mainCommand.reload.start"), "{new-Line}:\n");
                    // The end message is fetched after loadConfigs, so it comes from the newly
                    // loaded langConfig, while the start message came from the previous one.
                    loadConfigs();
                    MClass.multiLobbySystem.reloadPending = true;
                    sendReply(PLAYER, langConfig.getStringList("Commands.mainCommand.reload.end"), "{new-Line}:\n");
                }
            } else if (args.length == 3 || args.length == 4) {
                if (lowerCaseAll(config.getStringList("Plugin.Commands.mainCommand.args.premium.args")).contains(args[0])) {
                    // Both the set and the get permission lists must pass before either subcommand
                    // runs, whichever of the two is asked for.
                    if (!hasAnyPermission(config.getStringList("Plugin.Commands.mainCommand.args.premium.perms.set"), PLAYER)) {
                        sendReply(PLAYER, langConfig.getStringList("Error.NoPermission"), "{new-Line}:\n");
                        return;
                    }
                    if (!hasAnyPermission(config.getStringList("Plugin.Commands.mainCommand.args.premium.perms.get"), PLAYER)) {
                        sendReply(PLAYER, langConfig.getStringList("Error.NoPermission"), "{new-Line}:\n");
                        return;
                    }
                    if (args[1].equalsIgnoreCase("set")) {
                        // With three arguments and a non-empty args[2], the && stops before
                        // args[3]. args[3] is then first read inside the try, where the index
                        // error is caught and help is sent instead.
                        if (!(args[2].isEmpty() && args[3].isEmpty())) {
                            try {
                                String otherPlayer = args[2];
                                // The MySQL and file checks are independent, so with both stores
                                // enabled the name must exist in each. The update below is then
                                // written to both, with one reply per store.
                                if (MClass.MySQLUsed && !MySqlUserQueries.existsPlayer(otherPlayer)) {
                                    sendReply(PLAYER, langConfig.getStringList("Error.PlayerNotFound"), "{new-Line}:\n#{PLAYER}:" + args[2]);
                                    return;
                                }
                                if (MClass.FileDB && !UserRecords.hasUsername(otherPlayer)) {
                                    sendReply(PLAYER, langConfig.getStringList("Error.PlayerNotFound"), "{new-Line}:\n#{PLAYER}:" + args[2]);
                                    return;
                                }
                                // A fourth argument other than true or false, in any case, ends
                                // the command with no reply. Boolean.valueOf is also
                                // case-insensitive, so "TRUE" stores true.
                                if (args[3].equalsIgnoreCase("true") || args[3].equalsIgnoreCase("false")) {
                                    if (MClass.MySQLUsed) {
                                        MySqlUserQueries.setFastLoginStatus(otherPlayer, Boolean.valueOf(args[3]));
                                        // The cache is updated only after the store write, pairing
                                        // the name with lookupPremiumByName's result and the same
                                        // parsed flag.
                                        PremiumCache.updateEntry(otherPlayer, lookupPremiumByName(otherPlayer), Boolean.valueOf(args[3]));
                                        // The message key ends in the argument in lower case, e.g.
                                        // "TRUE" reads "Commands.mainCommand.premium.set.true".
                                        sendReply(PLAYER, langConfig.getStringList("Commands.mainCommand.premium.set." + args[3].toLowerCase()), "{new-Line}:\n#{PLAYER}:" + otherPlayer);
                                        // An online target is told as well. The key suffix is
                                        // mapped from the argument, e.g. "False" becomes "false"
                                        // and then "Disable", giving
                                        // "Premium.loginAsPremium.Disable".
                                        if (BungeeCord.getInstance().getPlayer(otherPlayer) != null) {
                                            sendReply(BungeeCord.getInstance().getPlayer(otherPlayer), langConfig.getStringList("Premium.loginAsPremium." + args[3].toLowerCase().replace("true", "Enable").replace("false", "Disable")), "{new-Line}:\n");
                                        }
                                    }
                                    // Runs after the MySQL branch rather than instead of it; the
                                    // same cache update and messages follow the UserRecords write.
                                    if (MClass.FileDB) {
                                        UserRecords.setPremiumStatusByName(otherPlayer, Boolean.valueOf(args[3]));
                                        PremiumCache.updateEntry(otherPlayer, lookupPremiumByName(otherPlayer), Boolean.valueOf(args[3]));
                                        sendReply(PLAYER, langConfig.getStringList("Commands.mainCommand.premium.set." + args[3].toLowerCase()), "{new-Line}:\n#{PLAYER}:" + otherPlayer);
                                        if (BungeeCord.getInstance().getPlayer(otherPlayer) != null) {
                                            sendReply(BungeeCord.getInstance().getPlayer(otherPlayer), langConfig.getStringList("Premium.loginAsPremium." + args[3].toLowerCase().replace("true", "Enable").replace("false", "Disable")), "{new-Line}:\n");
                                        }
                                    }
                                }
                            } catch (ArrayIndexOutOfBoundsException ignored) {
                                // Reached when only three arguments were given and args[3] was
                                // read inside the try.
                                sendHelp(PLAYER);
                            }
                        }
                    } else if (args[1].equalsIgnoreCase("get")) {
                        String otherPlayer = args[2];
                        if (otherPlayer != null) {
                            if (MClass.MySQLUsed && !MySqlUserQueries.existsPlayer(otherPlayer)) {
                                sendReply(PLAYER, langConfig.getStringList("Error.PlayerNotFound"), "{new-Line}:\n#{PLAYER}:" + args[2]);
                                return;
                            }
                            if (MClass.FileDB && !UserRecords.hasUsername(otherPlayer)) {
                                sendReply(PLAYER, langConfig.getStringList("Error.PlayerNotFound"), "{new-Line}:\n#{PLAYER}:" + args[2]);
                                return;
                            }
                            // The flag is read from storage, not from PremiumCache. String
                            // concatenation turns it into "true", "false" or, when null, "null",
                            // which selects the message key suffix.
                            Boolean getStatus = getPremiumFromStorage(otherPlayer);
                            sendReply(PLAYER, langConfig.getStringList("Commands.mainCommand.premium.get." + getStatus), "{new-Line}:\n#{PLAYER}:" + otherPlayer);
                        }
                    }
                }
            } else {
                sendHelp(PLAYER);
            }
        } else {
            // Console and other non-player senders skip the cooldown check, the server blacklist
            // and every permission check; otherwise this branch follows the same steps as the
            // player branch.
            if (args.length == 0) {
                sendHelp(sender);
            } else if (args.length == 1) {
                if (lowerCaseAll(config.getStringList("Plugin.Commands.mainCommand.args.reload.args")).contains(args[0])) {
                    sendReply(sender, langConfig.getStringList("Commands.mainCommand.reload.start"), "{new-Line}:\n");
                    loadConfigs();
                    MClass.multiLobbySystem.reloadPending = true;
                    sendReply(sender, langConfig.getStringList("Commands.mainCommand.reload.end"), "{new-Line}:\n");
                }
            } else if (args.length == 3 || args.length == 4) {
                if (lowerCaseAll(config.getStringList("Plugin.Commands.mainCommand.args.premium.args")).contains(args[0])) {
                    if (args[1].equalsIgnoreCase("set")) {
                        if (!(args[2].isEmpty() && args[3].isEmpty())) {
                            try {
                                String otherPlayer = args[2];
                                if (MClass.MySQLUsed && !MySqlUserQueries.existsPlayer(otherPlayer)) {
                                    sendReply(sender, langConfig.getStringList("Error.PlayerNotFound"), "{new-Line}:\n#{PLAYER}:" + args[2]);
                                    return;
                                }
                                if (MClass.FileDB && !UserRecords.hasUsername(otherPlayer)) {
                                    sendReply(sender, langConfig.getStringList("Error.PlayerNotFound"), "{new-Line}:\n#{PLAYER}:" + args[2]);
                                    return;
                                }
                                // The same true/false rule applies as for players: any other
                                // fourth argument gives no reply.
                                if (args[3].equalsIgnoreCase("true") || args[3].equalsIgnoreCase("false")) {
                                    if (MClass.MySQLUsed) {
                                        MySqlUserQueries.setFastLoginStatus(otherPlayer, Boolean.valueOf(args[3]));
                                        PremiumCache.updateEntry(otherPlayer, lookupPremiumByName(otherPlayer), Boolean.valueOf(args[3]));
                                        sendReply(sender, langConfig.getStringList("Commands.mainCommand.premium.set." + args[3].toLowerCase()), "{new-Line}:\n#{PLAYER}:" + otherPlayer);
                                        if (BungeeCord.getInstance().getPlayer(otherPlayer) != null) {
                                            sendReply(BungeeCord.getInstance().getPlayer(otherPlayer), langConfig.getStringList("Premium.loginAsPremium." + args[3].toLowerCase().replace("true", "Enable").replace("false", "Disable")), "{new-Line}:\n");
                                        }
                                    }
                                    if (MClass.FileDB) {
                                        UserRecords.setPremiumStatusByName(otherPlayer, Boolean.valueOf(args[3]));
                                        PremiumCache.updateEntry(otherPlayer, lookupPremiumByName(otherPlayer), Boolean.valueOf(args[3]));
                                        sendReply(sender, langConfig.getStringList("Commands.mainCommand.premium.set." + args[3].toLowerCase()), "{new-Line}:\n#{PLAYER}:" + otherPlayer);
                                        if (BungeeCord.getInstance().getPlayer(otherPlayer) != null) {
                                            sendReply(BungeeCord.getInstance().getPlayer(otherPlayer), langConfig.getStringList("Premium.loginAsPremium." + args[3].toLowerCase().replace("true", "Enable").replace("false", "Disable")), "{new-Line}:\n");
                                        }
                                    }
                                }
                            } catch (ArrayIndexOutOfBoundsException ignored) {
                                sendHelp(sender);
                            }
                        }
                    } else if (args[1].equalsIgnoreCase("get")) {
                        // The get path here reads the name and goes straight to the existence
                        // checks.
                        String otherPlayer = args[2];
                        if (MClass.MySQLUsed && !MySqlUserQueries.existsPlayer(otherPlayer)) {
                            sendReply(sender, langConfig.getStringList("Error.PlayerNotFound"), "{new-Line}:\n#{PLAYER}:" + args[2]);
                            return;
                        }
                        if (MClass.FileDB && !UserRecords.hasUsername(otherPlayer)) {
                            sendReply(sender, langConfig.getStringList("Error.PlayerNotFound"), "{new-Line}:\n#{PLAYER}:" + args[2]);
                            return;
                        }
                        Boolean getStatus = getPremiumFromStorage(otherPlayer);
                        sendReply(sender, langConfig.getStringList("Commands.mainCommand.premium.get." + getStatus), "{new-Line}:\n#{PLAYER}:" + otherPlayer);
                    }
                }
            } else {
                sendHelp(sender);
            }
        }

        // Start the cooldown for this sender
        CacheDecayTask.mainCommandCooldowns.put(sender.getName(), ConfigLoader.config.getInt("Plugin.Commands.mainCommand.Cooldown"));
    }

    /**
     * Fills the help lines with the command name and the first entry of each alias list,
     * lower-cased. Each alias list therefore needs at least one entry, or get(0) throws.
     */
    private void sendHelp(CommandSender sender) {
        if (sender != null) {
            sender.sendMessage(toComponents(formatLine(langConfig.getStringList("Commands.mainCommand.main"), "{new-List}:\n"
                    + "#{COMMAND}:" + super.getName()
                    + "#{premiumARG}:" + config.getStringList("Plugin.Commands.mainCommand.args.premium.args").get(0).toLowerCase()
                    + "#{reloadARG}:" + config.getStringList("Plugin.Commands.mainCommand.args.reload.args").get(0).toLowerCase())));
        }
    }

    /**
     * Shared reply path for every message: formats the line list with the replacement string and
     * sends the components. A null sender gets nothing.
     */
    private void sendReply(CommandSender sender, List<String> message, String replacement) {
        if (sender != null) {
            sender.sendMessage(toComponents(formatLine(message, replacement)));
        }
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        Set<String> argument = new HashSet<>();
        // Without the main permission the empty set is returned, so no suggestions appear.
        if (hasAnyPermission(config.getStringList("Plugin.Commands.mainCommand.Permissions"), sender)) {
            // Each step reads one more argument index. An index past the typed arguments throws,
            // and the catch returns an empty set. For example, "premium s" yields nothing because
            // args[2] is read after args[1] is found non-empty.
            try {
                // While the first word is empty, the two tests below match only if an alias list
                // contains the empty string. Otherwise both alias lists are offered in their
                // configured case.
                if (args[0].isEmpty()) {
                    if (lowerCaseAll(config.getStringList("Plugin.Commands.mainCommand.args.premium.args")).contains(args[0].toLowerCase())) {
                        argument.addAll(config.getStringList("Plugin.Commands.mainCommand.args.premium.args"));
                    } else if (lowerCaseAll(config.getStringList("Plugin.Commands.mainCommand.args.reload.args")).contains(args[0].toLowerCase())) {
                        argument.addAll(config.getStringList("Plugin.Commands.mainCommand.args.reload.args"));
                    } else {
                        argument.addAll(config.getStringList("Plugin.Commands.mainCommand.args.reload.args"));
                        argument.addAll(config.getStringList("Plugin.Commands.mainCommand.args.premium.args"));
                    }
                } else if (lowerCaseAll(config.getStringList("Plugin.Commands.mainCommand.args.premium.args")).contains(args[0].toLowerCase())) {
                    // An empty second word gets set and get, whichever premium alias was typed.
                    if (args[1].isEmpty()) {
                        argument.clear();
                        argument.add("set");
                        argument.add("get");
                    } else if (args[2].isEmpty()) {
                        argument.clear();
                        // The else binds to the inner if, so the literal "null" is added only when
                        // MySQL is used and returns no names. On the non-empty path
                        // getAllUsernames is queried twice.
                        if (MClass.MySQLUsed) if (MySqlUserQueries.getAllUsernames().size() > 0) {
                            argument.addAll(MySqlUserQueries.getAllUsernames());
                        } else {
                            argument.add("null");
                        }
                        // The same dangling-else shape applies: "null" is added only when the file
                        // store is used and its list under usersKey is empty.
                        if (MClass.FileDB) if (UsersConfig.getConfig().getStringList(usersKey).size() > 0) {
                            for (String player : UsersConfig.getConfig().getStringList(usersKey)) {
                                // File entries hold the name before the first colon, e.g.
                                // "Alex:abc" offers "Alex". An entry without a colon is offered
                                // whole.
                                if (!argument.contains(player.split(":")[0])) {
                                    argument.add(player.split(":")[0]);
                                }
                            }
                        } else {
                            argument.add("null");
                        }
                    } else if (args[3].isEmpty() && BungeeCord.getInstance().getPlayer(args[2]) != null && args[2].equalsIgnoreCase(BungeeCord.getInstance().getPlayer(args[2]).getName())) {
                        argument.clear();
                        argument.add("true");
                        argument.add("false");
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
                argument.clear();
                // The caught index error always ends with an immutable empty set, so the proxy
                // shows no suggestions.
                return ImmutableSet.of();
            }
        }
        return argument;
    }
}
