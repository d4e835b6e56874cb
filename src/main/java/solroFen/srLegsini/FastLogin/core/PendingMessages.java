/*
 * Sends delayed join messages to players whose connections were queued in two shared lists.
 * scheduleMessages schedules a single run after the configured delay. In that run, each queued
 * connection with an online player gets either the login action bar text, chosen by online mode,
 * or the first-login chat text, and is then dropped from its list. Connections whose player is not
 * online yet stay queued for the next call.
 */
package solroFen.srLegsini.FastLogin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.util.MessageUtils;

public class PendingMessages {

    /**
     * Public lists; scheduleMessages only reads them and removes from them.
     */
    public static List<PendingConnection> firstLoginPending = new ArrayList<>();
    public static List<PendingConnection> actionBarPending = new ArrayList<>();

    public static void scheduleMessages() {
        // schedule runs the task once, so each batch of queued connections needs its own call.
        MessageUtils.getExecutor().schedule(() -> {

            if (!actionBarPending.isEmpty()) {
                for (PendingConnection connection : actionBarPending) {
                    // Only connections whose player is online get the action bar message, looked
                    // up by name. Online mode selects the premium text.
                    if (connection != null && BungeeCord.getInstance().getPlayer(connection.getName()) != null) {

                        // Premium and cracked players get different language keys, and the premium
                        // text is formatted with a different replacement string.
                        if (connection.isOnlineMode()) {

                           ProxiedPlayer player = BungeeCord.getInstance().getPlayer(connection.getName());
                            player.sendMessage(ChatMessageType.ACTION_BAR, MessageUtils.toComponents(
                                    MessageUtils.formatMessage(ConfigLoader.langConfig.getStringList("Premium.login.Premium"), "{new-Line}:\n#")));
                        } else {

                            ProxiedPlayer player = BungeeCord.getInstance().getPlayer(connection.getName());
                            player.sendMessage(ChatMessageType.ACTION_BAR, MessageUtils.toComponents(
                                    MessageUtils.formatMessage(ConfigLoader.langConfig.getStringList("Premium.login.Cracked"), "{new-Line}:\n")));

                        }

                    }
                }
            }

            if (!firstLoginPending.isEmpty()) {
                for (PendingConnection connection : firstLoginPending) {
                    // Only connections whose player is online get the welcome message, looked
                    // up by name.
                    if (connection != null && BungeeCord.getInstance().getPlayer(connection.getName()) != null) {

                        BungeeCord.getInstance().getPlayer(connection.getName()).sendMessage(ChatMessageType.CHAT, MessageUtils.toComponents(
                                MessageUtils.formatMessage(ConfigLoader.langConfig.getStringList("Premium.firstLogin"), "{new-Line}:\n")));

                    }
                }
            }

            // Each run removes the connections it has sent to, so no message is sent twice.
            actionBarPending.removeIf(connection -> connection == null || BungeeCord.getInstance().getPlayer(connection.getName()) != null);
            // This uses the same test as the send loop: null entries and those whose player is
            // online are removed, while anyone still offline is kept for a later run.
            firstLoginPending.removeIf(connection -> connection == null || BungeeCord.getInstance().getPlayer(connection.getName()) != null);

        }, ConfigLoader.config.getInt("Functions.joinMessagesDelayMs"), TimeUnit.MILLISECONDS);
    }

}
