/*
 * Routes a player's first server connection after joining the proxy to the premium or cracked
 * lobby. The choice depends on whether the connection ran in online mode, as set at pre-login. It
 * also starts delivery of queued messages.
 */
package solroFen.srLegsini.FastLogin.listeners;

import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import solroFen.srLegsini.FastLogin.MClass;
import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.core.PendingMessages;
import solroFen.srLegsini.FastLogin.util.MessageUtils;

public class ServerConnectListener implements Listener
{
    /**
     * The highest priority runs after other listeners, so this target choice wins.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerConnect(final ServerConnectEvent e)
    {
        if (e.getPlayer() == null) e.setCancelled(true);
        if (e.isCancelled()) e.setCancelled(true);

        // Only the initial join is rerouted; later server switches keep whatever target they
        // already have.
        if (e.getReason().equals(ServerConnectEvent.Reason.JOIN_PROXY))
        {
            // Online mode here is the flag set during pre-login, so premium verification decides
            // the lobby.
            if (e.getPlayer().getPendingConnection().isOnlineMode())
            {
                try
                {
                    // A NullPointerException raised by the lookup or by scheduling is caught, and
                    // the player is disconnected with the configured error text.
                    e.setTarget(MClass.multiLobbySystem.getServer("Premium"));
                    PendingMessages.scheduleMessages();
                }
                catch (NullPointerException ignored)
                {
                    e.getPlayer().disconnect(MessageUtils.toComponents(MessageUtils.formatConsoleMessage(ConfigLoader.langConfig.getStringList("Error.noSuccessConnection"), "{new-Line}:\n")));
                }
            }
            else
            {
                try
                {
                    // The cracked branch mirrors the premium one, using the lobby group named
                    // Cracked.
                    e.setTarget(MClass.multiLobbySystem.getServer("Cracked"));
                    PendingMessages.scheduleMessages();
                }
                catch (NullPointerException ignored)
                {
                    e.getPlayer().disconnect(MessageUtils.toComponents(MessageUtils.formatConsoleMessage(ConfigLoader.langConfig.getStringList("Error.noSuccessConnection"), "{new-Line}:\n")));
                }
            }
        }
    }
}
