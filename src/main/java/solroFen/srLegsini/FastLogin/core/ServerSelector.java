/*
 * Tracks which configured lobby servers answer pings and picks one for a login type. start reads
 * the premium and cracked default server names and schedules a task that pings each server every 5
 * s while MClass.ServerIsRunning is true. The asynchronous ping callbacks add servers to, or
 * remove them from, the reachable lists that getServer draws from at random. Setting reloadPending
 * makes the next tick reread the names and clear all reachability.
 */
package solroFen.srLegsini.FastLogin.core;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.config.ServerInfo;

import solroFen.srLegsini.FastLogin.ConfigLoader;
import solroFen.srLegsini.FastLogin.MClass;
import solroFen.srLegsini.FastLogin.util.MessageUtils;

public class ServerSelector {

	private MClass plugin = MClass.plugin;

	// Servers that answered the last ping, per login type
	private List<ServerInfo> premiumServers = new CopyOnWriteArrayList<>();
	/**
	 * CopyOnWriteArrayList lets ping callbacks change these lists while getServer reads them.
	 */
	private List<ServerInfo> crackedServers = new CopyOnWriteArrayList<>();

	// Reload state
	public Boolean reloadPending = false;

	// Whether a server of either login type answered, i.e. whether getServer can return one
	public boolean successServerFound = false;

	// Instance start state
	public boolean started = false;

	// Config default servers
	private List<String> premiumDefaults;
	private List<String> crackedDefaults;

	private Random random = new Random();

	public void start() {

		premiumDefaults = ConfigLoader.config.getStringList("Login.Premium.defaultServer");
		crackedDefaults = ConfigLoader.config.getStringList("Login.Cracked.defaultServer");

		// The first pings go out 5 s after start; until a ping answers, getServer returns null for
		// both types.
		MessageUtils.getExecutor().scheduleAtFixedRate(() -> {

			if (MClass.ServerIsRunning) {
				try {
					for (String configLobbyServer : premiumDefaults) {
						// An unknown server name gives a null ServerInfo, which is skipped.
						pingServer(plugin.getProxy().getServerInfo(configLobbyServer));
					}

					for (String configAuthServer : crackedDefaults) {
						pingServer(plugin.getProxy().getServerInfo(configAuthServer));
					}
				} catch (Exception e) {

					LogManager.writeLog("multiLobbySystem/Error", "FastLogin - " + e.getMessage());

				}
			}

			// The reload runs after this tick's pings were sent, and servers only reappear once
			// later pings answer.
			if (reloadPending) {

				premiumDefaults.clear();
				crackedDefaults.clear();

				premiumDefaults = ConfigLoader.config.getStringList("Login.Premium.defaultServer");
				crackedDefaults = ConfigLoader.config.getStringList("Login.Cracked.defaultServer");

				crackedServers.clear();
				premiumServers.clear();
				successServerFound = false;

				reloadPending = false;
			}

		}, 5, 5, TimeUnit.SECONDS);

		started = true;

	}

	private void pingServer(ServerInfo serverInfo) {

		if (serverInfo == null)
			return;

		serverInfo.ping((result, error) -> {

			if (result != null) {
				// A server named in both default lists is added to both, and the contains checks
				// keep each list free of duplicates.
				if (premiumDefaults.contains(serverInfo.getName()) && !premiumServers.contains(serverInfo))
					premiumServers.add(serverInfo);

				if (crackedDefaults.contains(serverInfo.getName()) && !crackedServers.contains(serverInfo))
					crackedServers.add(serverInfo);
			}

			// A failed ping removes the server from both lists at once.
			if (error != null) {

				premiumServers.remove(serverInfo);
				crackedServers.remove(serverInfo);

			}

			successServerFound = !premiumServers.isEmpty() || !crackedServers.isEmpty();

		});

	}

	/**
	 * Returns null if the requested type has no reachable server, and also for any type other than
	 * Premium or Cracked.
	 */
	public ServerInfo getServer(String serverType) throws NullPointerException {
		if (serverType.equalsIgnoreCase("Premium") && premiumServers.isEmpty())
			return null;

		if (serverType.equalsIgnoreCase("Cracked") && crackedServers.isEmpty())
			return null;

		ServerInfo server = null;

		if (serverType.equalsIgnoreCase("Premium")) {
			if (premiumServers.size() == 1)
				return premiumServers.get(0);

			ServerInfo[] values = premiumServers.toArray(new ServerInfo[premiumServers.size()]);
			// Example: with 3 reachable servers, nextInt(3) picks index 0, 1 or 2 from a snapshot
			// array, so the index fits that snapshot's length.
			server = values[random.nextInt(values.length)];
		}

		if (serverType.equalsIgnoreCase("Cracked")) {
			if (crackedServers.size() == 1)
				return crackedServers.get(0);

			ServerInfo[] values = crackedServers.toArray(new ServerInfo[crackedServers.size()]);
			server = values[random.nextInt(values.length)];
		}

		return server;
	}

}
