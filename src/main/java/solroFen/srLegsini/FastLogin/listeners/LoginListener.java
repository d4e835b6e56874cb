/*
 * Runs on the proxy's login event and can refuse the login before anything is stored. It refuses
 * when neither the MySQL store nor the file store is active, or when no target server was found.
 * When configured, it replaces the connection's UUID with one derived from the player name. It
 * then records the UUID and login date in the active store and prints a premium or cracked login
 * line to the console.
 */
package solroFen.srLegsini.FastLogin.listeners;

import com.google.common.base.Charsets;

import java.lang.reflect.Field;
import java.util.UUID;

import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.event.EventHandler;

import solroFen.srLegsini.FastLogin.MClass;
import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.database.MySqlUserQueries;
import solroFen.srLegsini.FastLogin.database.UserRecords;
import solroFen.srLegsini.FastLogin.mojang.MojangClient;
import solroFen.srLegsini.FastLogin.core.LogManager;
import solroFen.srLegsini.FastLogin.util.MessageUtils;

public class LoginListener implements Listener
{
    @EventHandler
    public void onLogin(final LoginEvent e)
    {
        if (e.getConnection() == null) e.setCancelled(true);
        if (e.isCancelled()) e.setCancelled(true);

        MojangClient mojang = new MojangClient();

        if (!MClass.FileDB && !MClass.MySQLUsed)
        {
            // The language lines are formatted with the {new-Line} token mapped to a line break,
            // so a multi-line list becomes one disconnect message.
            e.getConnection().disconnect(MessageUtils.toComponents(MessageUtils.formatConsoleMessage(ConfigLoader.langConfig.getStringList("Error.NoDatabaseConnection"), "{new-Line}:\n")));
            e.setCancelled(true);
            LogManager.writeLog("preLogin/ERROR", "FastLogin - You have not been able to establish connection with MySQL or SQLite," +
                    "@            be sure to check the configuration files.");
            return;
        }

        // This flag belongs to the shared lobby system; without a usable server there is nowhere
        // to route the player later.
        if (!MClass.multiLobbySystem.successServerFound)
        {
            e.setCancelReason(MessageUtils.toComponents(MessageUtils.formatConsoleMessage(ConfigLoader.langConfig.getStringList("Error.noSuccessConnection"), "{new-Line}:\n")));
            LogManager.writeLog("Login/ERROR", "FastLogin - No success server.");
            e.setCancelled(true);
            return;
        }

        // ## USE THIS ONLY IF YOU KNOW WHAT YOU'RE DOING!!

        if (ConfigLoader.config.getBoolean("Functions.DoNotUsePremiumUUID"))
        {
            try
            {
                final InitialHandler handler = (InitialHandler) e.getConnection();
                // This is a type 3 name-based UUID, so the same name always yields the same id
                // whatever account logs in.
                final UUID offlineUuid = UUID.nameUUIDFromBytes(String.format("OfflinePlayer:%s", handler.getName()).getBytes(Charsets.UTF_8));

                // The field is written through reflection; setAccessible lifts Java access checks
                // so the connection's stored UUID can be replaced before login finishes.
                final Field uniqueIdField = InitialHandler.class.getDeclaredField("uniqueId");

                uniqueIdField.setAccessible(true);
                uniqueIdField.set(e.getConnection(), offlineUuid);
            } catch (NoSuchFieldException | IllegalAccessException | NullPointerException ex)
            {
                // A reflection or null failure cancels the login and shows the exception text to
                // the player.
                e.setCancelReason(MessageUtils.toComponents("&5&lFastLogin &6- &3" + ex.getMessage()));
                e.setCancelled(true);
                return;
            }
        }

        if (MClass.MySQLUsed)
        {
            // With MySQL, the UUID comes from the Mojang client for this connection; otherwise
            // only the login date is updated, in the file store.
            MySqlUserQueries.updateUuid(e.getConnection().getName(), mojang.getUuid(e.getConnection()));
            MySqlUserQueries.updateLoginDate(e.getConnection().getName());
        }
        else
        {
            UserRecords.updateLoginDate(e.getConnection());
        }

        // The type selects the language key, so a premium login by Steve reads
        // Console.Login.Premium with {PLAYER} set to Steve.
        String loginType = "Cracked";

        if (MessageUtils.isPremiumLogin(e.getConnection())) loginType = "Premium";

        MClass.sender.sendMessage(MessageUtils.toComponents(MessageUtils.formatMessage(
                ConfigLoader.langConfig.getStringList("Console.Login." + loginType), "{PLAYER}:" + e.getConnection().getName())));

    }
}
