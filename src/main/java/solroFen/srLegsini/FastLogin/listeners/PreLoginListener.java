/*
 * Decides before authentication whether a connection goes through online-mode verification. It
 * checks the name's characters, looks up premium status and the stored flag, and registers new
 * premium players when registration is allowed. It then sets online mode, caches the outcome and
 * queues the connection for later messages.
 */
package solroFen.srLegsini.FastLogin.listeners;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import solroFen.srLegsini.FastLogin.MClass;
import solroFen.srLegsini.FastLogin.database.MySqlUserQueries;
import solroFen.srLegsini.FastLogin.database.UserRecords;
import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.core.PremiumCache;
import solroFen.srLegsini.FastLogin.core.PendingMessages;
import solroFen.srLegsini.FastLogin.util.MessageUtils;

public class PreLoginListener implements Listener
{
    @EventHandler
    public void onPreLogin(final PreLoginEvent e)
    {
        if (e.getConnection() == null) e.setCancelled(true);
        if (e.isCancelled()) e.setCancelled(true);
        final PendingConnection con = e.getConnection();

        // Only letters, digits and underscores match, so a name such as Ste-ve gets this cancel
        // reason.
        if (! con.getName().matches("[a-zA-Z0-9_]*"))
        {
            e.setCancelReason(MessageUtils.toComponents ("&5&lFastLogin\n   \n&4We have detected that your nick does not meet the necessary requirements to log in"));
            e.setCancelled(true);
        }

        /**
         * ## ONLINE SYNCHRONIZED
         */

        final boolean isPremium = MessageUtils.isPremiumLogin(con);
        // The three lookups run once, outside the lock, and their results are reused for
        // registration, the mode choice and the cache entry.
        final boolean registered = MessageUtils.isStoredPremium(con);
        final boolean fastLoginStatus = MessageUtils.getStoredPremium(con);


        synchronized(con.getName())
        {
            if (! registered && isPremium && MClass.plugin.allowRegister)
            {
                // If both stores are flagged as active, the player is written to both, and is
                // queued for a first-login message.
                if (MClass.MySQLUsed) MySqlUserQueries.insertPlayer(con.getName(), fastLoginStatus);
                if (MClass.FileDB) UserRecords.addPlayer(con);
                PendingMessages.firstLoginPending.add(con);
            }

            // The operators group as (premium and required) or stored flag: a premium player with
            // the default setting, or any player whose stored flag is set, gets online mode.
            if (isPremium && (ConfigLoader.config.getBoolean("Login.Premium.isRequired", true)) || fastLoginStatus)
            {
                // USER IS A PREMIUM PLAYER
                con.setOnlineMode(true);
            }
            else
            {
                con.setOnlineMode(false);
            }

            PremiumCache.addEntry(con.getName(), isPremium, fastLoginStatus);
            PendingMessages.actionBarPending.add(con);
        }
    }
}
