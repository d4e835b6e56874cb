/*
 * Stand-in for the BungeeCord proxy, which no registry serves (only its API is). It loads the jars
 * in plugins/ through the API's own PluginManager, takes the backend servers from servers.txt
 * (lines "name host:port") and plays the clients and the console from lines typed on standard
 * input: join, leave, perm, as, tab, end, or any other line as a console command. No session
 * server runs here: an online-mode client counts as authenticated and gets a random UUID.
 * Every message the console or a player gets is printed as plain text on one line.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.connection.InitialHandler;

public class BungeeCord extends ProxyServer {

    /** What a stand-in object answers to one call; any call it does not know throws. */
    interface Answer {
        Object call(String method, Object[] args) throws Exception;
    }

    public boolean isRunning = true;
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    private final CommandSender console = stand(CommandSender.class, "CONSOLE", (method, args) -> {
        switch (method) {
            case "sendMessage":
                println(text(args[args.length - 1]));
                return null;
            case "hasPermission":
                return true;
        }
        throw new UnsupportedOperationException(method);
    });

    /**
     * Only the four-argument schedule with a delay is served, and its plugin argument is ignored,
     * so tasks are not tracked per plugin; runAsync, repeating schedules and cancel throw, unlike
     * the real scheduler.
     */
    private final TaskScheduler scheduler = stand(TaskScheduler.class, "scheduler", (method, args) -> {
        if (method.equals("schedule") && args.length == 4)
            executor.schedule(guard((Runnable) args[1]), (Long) args[2], (TimeUnit) args[3]);
        else
            throw new UnsupportedOperationException(method);
        return null;
    });

    public BungeeCord() {
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    public static void main(String[] arguments) throws IOException {
        BungeeCord proxy = new BungeeCord();
        for (String line : Files.readAllLines(Paths.get("servers.txt"))) {
            String[] server = line.trim().split("\\s+");
            if (server.length == 2) {
                String[] address = server[1].split(":");
                proxy.servers.put(server[0], proxy.server(server[0], new InetSocketAddress(address[0], Integer.parseInt(address[1]))));
            }
        }
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("end")) {
            try {
                proxy.command(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        proxy.stop();
    }

    private void command(String line) {
        String[] words = line.trim().split(" ", 3);
        switch (words[0]) {
            case "":
                return;
            case "join":
                join(words[1]);
                return;
            case "leave":
                if (players.remove(words[1].toLowerCase()) != null)
                    println(words[1] + " left");
                return;
            case "perm":
                permissions.computeIfAbsent(words[1].toLowerCase(), name -> ConcurrentHashMap.newKeySet()).add(words[2]);
                return;
            case "as":
                ProxiedPlayer player = getPlayer(words[1]);
                if (player == null)
                    println(words[1] + " is not online");
                else if (!pluginManager.dispatchCommand(player, words[2]))
                    println("Unknown command: " + words[2]);
                return;
            case "tab":
                List<String> completions = new ArrayList<>();
                pluginManager.dispatchCommand(console, line.substring(line.indexOf("tab") + 4), completions);
                println(String.join(" ", completions));
                return;
            default:
                if (!pluginManager.dispatchCommand(console, line.trim()))
                    println("Unknown command: " + line.trim());
        }
    }

    /** A client connects: pre-login, login, then its first server, as the real proxy fires them. */
    private void join(String name) {
        InitialHandler connection = new InitialHandler(name);
        // The done callback does nothing and login goes on as soon as callEvent returns, whereas
        // the real proxy continues from that callback once every intent a listener registered is
        // completed.
        PreLoginEvent preLogin = pluginManager.callEvent(new PreLoginEvent(connection, (event, error) -> { }));
        if (preLogin.isCancelled()) {
            refuse(name, preLogin.getReason());
            return;
        }
        // An online-mode client gets a random UUID here instead of the one the session server
        // reports; the offline UUID comes from "OfflinePlayer:" plus the name, as in the real
        // proxy.
        connection.setUniqueId(connection.isOnlineMode() ? UUID.randomUUID()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        LoginEvent login = pluginManager.callEvent(new LoginEvent(connection, (event, error) -> { }));
        if (login.isCancelled()) {
            refuse(name, login.getReason());
            return;
        }

        AtomicReference<ServerInfo> server = new AtomicReference<>();
        ProxiedPlayer player = stand(ProxiedPlayer.class, name, (method, args) -> {
            switch (method) {
                case "getPendingConnection":
                    return connection;
                case "getUniqueId":
                    return connection.getUniqueId();
                case "getServer":
                    return stand(Server.class, server.get().getName(), (serverMethod, serverArgs) -> {
                        if (serverMethod.equals("getInfo"))
                            return server.get();
                        throw new UnsupportedOperationException(serverMethod);
                    });
                case "hasPermission":
                    // Permissions come only from "perm" lines typed on input, not from config
                    // groups.
                    return permissions.getOrDefault(name.toLowerCase(), Collections.emptySet()).contains(args[0]);
                case "sendMessage":
                    println("[" + name + (args[0] == ChatMessageType.ACTION_BAR ? " action bar] " : "] ") + text(args[args.length - 1]));
                    return null;
                case "disconnect":
                    connection.disconnect(text(args[0]));
                    return null;
                case "isConnected":
                    return connection.isConnected();
            }
            throw new UnsupportedOperationException(method);
        });
        players.put(name.toLowerCase(), player);

        // The target is always the first server in servers.txt, not the listener's priority list.
        ServerConnectEvent connect = pluginManager.callEvent(new ServerConnectEvent(player, servers.values().iterator().next(),
                ServerConnectEvent.Reason.JOIN_PROXY));
        if (!connection.isConnected())
            return;
        if (connect.isCancelled() || connect.getTarget() == null) {
            connection.disconnect("no server to connect to");
            return;
        }
        server.set(connect.getTarget());
        println(name + " joined " + connect.getTarget().getName() + " (online mode " + connection.isOnlineMode() + ", uuid "
                + connection.getUniqueId() + ")");
    }

    private void refuse(String name, BaseComponent reason) {
        println(name + " was refused: " + (reason == null ? "" : reason.toPlainText()));
    }

    /** Called by a connection that is closed: the player is gone. */
    public void leave(String name) {
        players.remove(name.toLowerCase());
    }

    /** A backend server that pings by opening a TCP connection to its address. */
    @SuppressWarnings("unchecked")
    private ServerInfo server(String name, InetSocketAddress address) {
        return stand(ServerInfo.class, name, (method, args) -> {
            switch (method) {
                case "getAddress":
                case "getSocketAddress":
                    return address;
                // A ping only opens a TCP connection within one second and on success hands over
                // an empty ServerPing, unlike the real proxy, which asks the backend for its
                // status.
                case "ping":
                    try (Socket socket = new Socket()) {
                        socket.connect(address, 1000);
                    } catch (IOException e) {
                        ((Callback<ServerPing>) args[0]).done(null, e);
                        return null;
                    }
                    ((Callback<ServerPing>) args[0]).done(new ServerPing(), null);
                    return null;
            }
            throw new UnsupportedOperationException(method);
        });
    }

    /** An object of an API interface: name and identity work, the rest goes to answer. */
    @SuppressWarnings("unchecked")
    static <T> T stand(Class<T> type, String name, Answer answer) {
        return (T) Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
            }
            return answer.call(method.getName(), args == null ? new Object[0] : args);
        });
    }

    /** A scheduled task whose error is printed instead of lost in its future. */
    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
    }

    public static String text(Object message) {
        if (message instanceof BaseComponent[])
            return BaseComponent.toPlainText((BaseComponent[]) message);
        if (message instanceof BaseComponent)
            return ((BaseComponent) message).toPlainText();
        return ChatColor.stripColor(String.valueOf(message));
    }

    public void println(String text) {
        System.out.println(text.replace('\n', ' '));
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Returns the key itself; the real proxy formats the message from its bundle with the
        // arguments.
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        stop("Closing the proxy");
    }

    /** Disables the plugins and exits. */
    @Override
    public synchronized void stop(String reason) {
        // Prints the reason without disconnecting anyone, whereas the real proxy kicks every
        // player with it.
        if (!isRunning)
            return;
        isRunning = false;
        println(ChatColor.stripColor(reason));
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        executor.shutdownNow();
        System.exit(0);
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty here; the real proxy returns the commands disabled in its config.
        return Collections.emptyList();
    }

    /** Read by PluginManager before it runs a command: commands are not logged here. */
    @Override
    public ProxyConfig getConfig() {
        return stand(ProxyConfig.class, "config", (method, args) -> {
            if (method.equals("isLogCommands"))
                return false;
            throw new UnsupportedOperationException(method);
        });
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
