/*
 * Repairs cached premium flags for online players. startPremiumCheck schedules a task that runs 5
 * s after the previous run ends. For each online player with a cache entry, it asks MojangClient
 * for a premium id. If one is found while the cache says cracked, it marks the player premium in
 * PremiumCache, writes them to MySQL and/or the file records when enabled, and tells the player.
 */
package solroFen.srLegsini.FastLogin.core;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.MClass;
import solroFen.srLegsini.FastLogin.mojang.MojangClient;
import solroFen.srLegsini.FastLogin.database.MySqlUserQueries;
import solroFen.srLegsini.FastLogin.database.UserRecords;
import solroFen.srLegsini.FastLogin.util.MessageUtils;

public class PremiumStatusChecker {

    public static void startPremiumCheck() {
        MessageUtils.getExecutor().scheduleWithFixedDelay(() -> {

            if (BungeeCord.getInstance().getPlayers().size() > 0) {

                for (ProxiedPlayer player : BungeeCord.getInstance().getPlayers()) {
                    if (PremiumCache.hasEntry(player.getName()) != null) {

                        // A Mojang request is made for every cached online player on every run.
                        boolean premiumStatusInCache = PremiumCache.getPremiumStatus(player.getName());
                        // A player counts as premium when the returned id is non-empty.
                        boolean isPremium = !new MojangClient().getPremiumId(player.getPendingConnection()).equalsIgnoreCase("");
                        boolean fastLoginStatus = PremiumCache.getFastLoginStatus(player.getName());

                        // Only a cracked-to-premium change is handled; a cached premium flag is
                        // never turned back, and the fastLogin status is carried over unchanged.
                        if (isPremium && !premiumStatusInCache) {
                            PremiumCache.updateEntry(player.getName(), true, fastLoginStatus);

                            if (MClass.MySQLUsed)
                                MySqlUserQueries.insertPlayer(player.getName(), fastLoginStatus);

                            if (MClass.FileDB)
                                UserRecords.addPlayerWithStatus(player.getPendingConnection(), fastLoginStatus);

                            player.sendMessage(MessageUtils.toComponents(
                                    MessageUtils.formatLine(ConfigLoader.langConfig.getStringList("Premium.failedCheckRepair"), "{new-Line}:\n")));

                        }

                    }
                }

            }

        }, 5, 5, TimeUnit.SECONDS);
    }

}
